// Stand-in for FFmpegKit's FFmpegSession (the library is not served by any registry): one run of
// Debian's ffmpeg program.
package com.arthenica.ffmpegkit;

public class FFmpegSession {
    private final long sessionId;
    private final Process process;
    private volatile boolean cancelled;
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

    /**
     * Ends ffmpeg with SIGTERM. Taken early, ffmpeg may answer it with 1 rather than 255, so a
     * cancelled run returns 255, FFmpegKit's cancel code, whatever its exit value.
     */
    void cancel() {
        cancelled = true;
        process.destroy();
    }

    void end(int exitValue) {
        returnCode = new ReturnCode(cancelled ? 255 : exitValue);
    }
}
