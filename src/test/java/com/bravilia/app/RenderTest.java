/*
 * Runs real ffmpeg commands through Bridge.run and reads the page events they produce. The
 * render-events thread emits from off the main thread, and each script is evaluated only once the
 * main looper runs. awaitEvent therefore idles the looper until a recorded script holds the
 * awaited text. render then reads the return code from the final done event. The remaining tests
 * cover FFRunner.poll under an interrupt and the font files that prepareFiles unpacks.
 */
package com.bravilia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/** Rendering through the bridge with Debian's ffmpeg, and the files that rendering needs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class RenderTest {
    /**
     * The prefix that every emitted event is wrapped in.
     */
    private static final String EVENT = "window.onEvent && window.onEvent(";
    private MainActivity activity;
    private MainActivity.Bridge bridge;
    private List<String> scripts;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("Host");
        scripts = ((RecordingWebView) Shadow.extract(web)).scripts;
    }

    /** Waits until an event holds the text, giving the main thread the events on the way. */
    private void awaitEvent(String text) throws InterruptedException {
        // Waits up to 600 rounds of 100 ms, about a minute, and returns quietly on timeout, so
        // callers assert afterwards.
        for (int i = 0; i < 600 && scripts.stream().noneMatch(s -> s.contains(text)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private int render(String... args) throws Exception {
        bridge.run(new JSONArray(args).toString());
        awaitEvent("{\"done\":");
        String last = scripts.get(scripts.size() - 1);
        assertTrue(last, last.startsWith(EVENT + "{\"done\":"));
        // Skips the prefix plus the 8 characters of {"done": and drops the closing "})"; for
        // example, an event ending in {"done":0}) gives "0".
        return Integer.parseInt(last.substring(EVENT.length() + 8, last.length() - 2));
    }

    @Test
    public void renderGivesLinesProgressAndTheReturnCode() throws Exception {
        assertEquals(0, render("-f", "lavfi", "-i", "testsrc=duration=1:size=64x48:rate=10", "-f", "null", "-"));
        // More than two scripts means at least one line event came before the done event.
        assertTrue(scripts.size() > 2);
        // A 1 s clip reports positions such as time=00:00:01.
        assertTrue(scripts.stream().anyMatch(s -> s.startsWith(EVENT + "{\"line\":\"time=00:00:0")));
    }

    @Test
    public void renderOfAMissingInputFails() throws Exception {
        assertNotEquals(0, render("-i", "/nonexistent/in.mp4", "-f", "null", "-"));
    }

    @Test
    public void cancelEndsARunningRenderWith255() throws Exception {
        // -re reads the 600 s source at its own rate, so ffmpeg is still running when cancel
        // comes; awaiting "time=" makes sure it has started.
        bridge.run(new JSONArray(new String[] {"-re", "-f", "lavfi", "-i", "testsrc=duration=600", "-f", "null", "-"}).toString());
        awaitEvent("time=");
        bridge.cancel();
        awaitEvent("{\"done\":");
        // A cancelled run must report 255, whatever ffmpeg's own exit value.
        assertEquals(EVENT + "{\"done\":255})", scripts.get(scripts.size() - 1));
    }

    @Test
    public void pollKeepsTheInterruptOfAWaitingThread() {
        Thread.currentThread().interrupt();
        // With the flag already set, poll gives up and returns null.
        assertNull(new FFRunner(new String[0]).poll(1000));
        // The flag must still be set afterwards; Thread.interrupted also clears it so it does not
        // reach later tests.
        assertTrue(Thread.interrupted());
    }

    @Test
    public void prepareFilesUnpacksTheFontsOnceAndRegistersThem() throws Exception {
        // prepareFiles returns the folder holding the fonts and the .version marker.
        File engine = new File(bridge.prepareFiles());
        File font = new File(engine, "fonts/DejaVuSans.ttf");
        assertTrue(font.length() > 0);
        assertTrue(new File(engine, ".version").exists());
        String conf = new String(Files.readAllBytes(new File(activity.getCacheDir(), "fonts.conf").toPath()),
            StandardCharsets.UTF_8);
        // fonts.conf must list the fonts' folder so drawtext finds them by family name.
        assertTrue(conf, conf.contains("<dir>" + font.getParent() + "</dir>"));
        // The font is overwritten with one byte; because it still has one byte after the second
        // prepareFiles, that call did not unpack again once .version existed.
        Files.write(font.toPath(), new byte[] {1});
        bridge.prepareFiles();
        assertEquals(1, font.length());
    }
}
