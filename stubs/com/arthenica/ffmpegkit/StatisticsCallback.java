// Stand-in for FFmpegKit's statistics callback (the library is not served by any registry).
package com.arthenica.ffmpegkit;

public interface StatisticsCallback {
    void apply(Statistics statistics);
}
