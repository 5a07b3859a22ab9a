// Stand-in for FFmpegKit's FFmpegKitConfig (the library is not served by any registry): the
// settings that the ffmpeg runs of FFmpegKit take.
package com.arthenica.ffmpegkit;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

public class FFmpegKitConfig {
    /** The fontconfig file that sessions started from now on give ffmpeg; null for the system's. */
    static volatile File fontConfig;

    /** Nothing to do: the stand-in keeps no history of ended sessions. */
    public static void setSessionHistorySize(int size) {
    }

    /**
     * Writes a fontconfig file listing the folders, in the app's cache folder, so that drawtext
     * finds their fonts by family name. The name mapping is not used: the app passes none.
     */
    public static void setFontDirectoryList(Context context, List<String> dirs, Map<String, String> mapping) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<fontconfig>\n");
        for (String dir : dirs) xml.append("  <dir>").append(dir).append("</dir>\n");
        xml.append("</fontconfig>\n");
        File file = new File(context.getCacheDir(), "fonts.conf");
        try {
            Files.write(file.toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        fontConfig = file;
    }
}
