// Stand-in for FFmpegKit's Statistics (the library is not served by any registry): the position
// that ffmpeg reports as "time=".
package com.arthenica.ffmpegkit;

public class Statistics {
    private final double time;

    public Statistics(double time) {
        this.time = time;
    }

    /** The position reached, in milliseconds. */
    public double getTime() {
        return time;
    }
}
