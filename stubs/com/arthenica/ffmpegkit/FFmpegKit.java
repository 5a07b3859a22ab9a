// Stand-in for FFmpegKit (the library is not served by any registry, and its native code would not
// run on the JVM): each session runs Debian's ffmpeg program as a process.
package com.arthenica.ffmpegkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpegKit {
    private static final AtomicLong ids = new AtomicLong();
    private static final Map<Long, FFmpegSession> running = new ConcurrentHashMap<>();
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    /**
     * Starts ffmpeg with the arguments and returns its session at once. Its log text goes to log
     * as it comes, each "time=" in it also to statistics, and the ended session to complete.
     */
    public static FFmpegSession executeWithArgumentsAsync(String[] args, CompleteCallback complete,
            LogCallback log, StatisticsCallback statistics) {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin"));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD);
        File fonts = FFmpegKitConfig.fontConfig;
        if (fonts != null) builder.environment().put("FONTCONFIG_FILE", fonts.getAbsolutePath());
        Process process;
        try {
            process = builder.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        FFmpegSession session = new FFmpegSession(ids.incrementAndGet(), process);
        running.put(session.getSessionId(), session);
        new Thread(() -> {
            try (Reader err = new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8)) {
                StringBuilder piece = new StringBuilder();
                int c;
                while ((c = err.read()) != -1) {
                    piece.append((char) c);
                    if (c == '\n' || c == '\r') {
                        pass(piece.toString(), log, statistics);
                        piece.setLength(0);
                    }
                }
                if (piece.length() > 0) pass(piece.toString(), log, statistics);
                session.end(process.waitFor());
            } catch (IOException | InterruptedException e) {
                log.apply(new Log(e + "\n"));
                session.end(1);
            }
            running.remove(session.getSessionId());
            complete.apply(session);
        }, "ffmpeg-" + session.getSessionId()).start();
        return session;
    }

    private static void pass(String text, LogCallback log, StatisticsCallback statistics) {
        log.apply(new Log(text));
        Matcher m = TIME.matcher(text);
        while (m.find()) {
            statistics.apply(new Statistics(Integer.parseInt(m.group(1)) * 3600000.0
                + Integer.parseInt(m.group(2)) * 60000.0 + Double.parseDouble(m.group(3)) * 1000.0));
        }
    }

    /** Ends the session's ffmpeg if it is still running. */
    public static void cancel(long sessionId) {
        FFmpegSession session = running.get(sessionId);
        if (session != null) session.cancel();
    }
}
