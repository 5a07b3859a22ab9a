/*
 * Runs one FFmpeg command asynchronously through FFmpegKit and turns its output into a queue of
 * text lines that another thread drains with poll. Log text is split into lines, statistics add a
 * "time=HH:MM:SS.ss" line, and completion flushes the leftover partial line, stores the return
 * code and then sets the done flag.
 */
package com.bravilia.app;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.Log;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.Statistics;

import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class FFRunner {
    private final String[] args;
    private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
    /**
     * Holds text received since the last line break; it is locked because log and completion
     * callbacks both touch it.
     */
    private final StringBuilder part = new StringBuilder();
    private volatile boolean done = false;
    /**
     * Stays -1 until completion; a missing ReturnCode is recorded as 1.
     */
    private volatile int rc = -1;
    private volatile FFmpegSession session;

    public FFRunner(String[] args) {
        this.args = args;
    }

    public void start() {
        session = FFmpegKit.executeWithArgumentsAsync(args,
            s -> onComplete(s),
            l -> onLog(l),
            st -> onStatistics(st));
    }

    private void onComplete(FFmpegSession s) {
        ReturnCode c = s.getReturnCode();
        rc = (c == null) ? 1 : c.getValue();
        // The flush happens before done is set, so a poller that sees isDone() true can still
        // drain the final unterminated line.
        synchronized (part) {
            if (part.length() > 0) { lines.offer(part.toString()); part.setLength(0); }
        }
        done = true;
    }

    private void onLog(Log l) {
        feed(l.getMessage());
    }

    private void onStatistics(Statistics st) {
        lines.offer("time=" + hms(st.getTime() / 1000.0));
    }

    private void feed(String s) {
        if (s == null) return;
        synchronized (part) {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                // CR and LF both end a line and empty segments are dropped, so "a\r\nb" yields "a"
                // and then "b".
                if (c == '\n' || c == '\r') {
                    if (part.length() > 0) { lines.offer(part.toString()); part.setLength(0); }
                } else part.append(c);
            }
        }
    }

    private static String hms(double sec) {
        // Negative input clamps to zero; 3725.5 gives h=1, m=2, s=5.5 and formats as
        // "01:02:05.50".
        if (sec < 0) sec = 0;
        int h = (int) (sec / 3600);
        int m = (int) ((sec % 3600) / 60);
        double s = sec % 60;
        return String.format(Locale.US, "%02d:%02d:%05.2f", h, m, s);
    }

    /** Waits up to ms for the next line (no wait when ms <= 0). Returns null on timeout or interrupt. */
    public String poll(long ms) {
        try {
            return ms <= 0 ? lines.poll() : lines.poll(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public boolean isDone() { return done; }
    public int returnCode() { return rc; }

    public void cancel() {
        FFmpegSession s = session;
        // Does nothing before start, while no session exists yet.
        if (s != null) FFmpegKit.cancel(s.getSessionId());
    }
}
