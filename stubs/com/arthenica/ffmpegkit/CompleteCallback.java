// Stand-in for FFmpegKit's session complete callback (the library is not served by any registry).
package com.arthenica.ffmpegkit;

public interface CompleteCallback {
    void apply(FFmpegSession session);
}
