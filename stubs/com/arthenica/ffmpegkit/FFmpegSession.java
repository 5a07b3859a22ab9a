// Stand-in for FFmpegKit's FFmpegSession (the library is not served by any registry): one run of
// Debian's ffmpeg program.
package com.arthenica.ffmpegkit;

public class FFmpegSession {
    private final long sessionId;
    private final Process process;
    private volatile ReturnCode returnCode;

    FFmpegSession(long sessionId, Process process) {
        this.sessionId = sessionId;
        this.process = process;
    }

    public long getSessionId() {
        return sessionId;
    }

    /** The exit value once ffmpeg has ended; null while it runs. */
    public ReturnCode getReturnCode() {
        return returnCode;
    }

    /** Ends ffmpeg with SIGTERM, which it answers by stopping cleanly with 255. */
    void cancel() {
        process.destroy();
    }

    void end(int exitValue) {
        returnCode = new ReturnCode(exitValue);
    }
}
