// Stand-in for FFmpegKit's log callback (the library is not served by any registry).
package com.arthenica.ffmpegkit;

public interface LogCallback {
    void apply(Log log);
}
