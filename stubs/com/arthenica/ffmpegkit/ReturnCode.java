// Stand-in for FFmpegKit's ReturnCode (the library is not served by any registry): the exit value
// of an ended ffmpeg run.
package com.arthenica.ffmpegkit;

public class ReturnCode {
    private final int value;

    public ReturnCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
