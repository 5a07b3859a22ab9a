// Stand-in for FFmpegKit's Log (the library is not served by any registry): a piece of ffmpeg's
// log text.
package com.arthenica.ffmpegkit;

public class Log {
    private final String message;

    public Log(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
