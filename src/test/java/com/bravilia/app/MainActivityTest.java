/*
 * Tests each job of the page bridge by its visible effect under Robolectric. The Bridge instance
 * is fetched from the shadow of the activity's WebView, so the tests call the same object the page
 * would. They then check the scripts evaluated, the activities and services started, the
 * notifications posted, the resolver's inserts and deletes, the vibrator and the files written.
 * The main looper runs posted work only when idled, so helpers idle it before looking.
 * FaceDetector is shadowed by OneFaceDetector, so detectFaces sees one known face.
 */
package com.bravilia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

/** The jobs of the page's bridge, called as the page calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OneFaceDetector.class)
public class MainActivityTest {
    /**
     * Gives each test fresh files that are deleted afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private MainActivity.Bridge bridge;

    @Before
    public void start() {
        // setup() runs onCreate through onResume, so the WebView exists and the bridge is
        // registered before any test.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // setContentView(web) makes the WebView the only child of the content root.
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Bridge is a package-private inner class, which is why this test can cast to it.
        bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("Host");
    }

    private static void idle() {
        // Runs the tasks posted to the main thread, such as the evaluateJavascript that
        // MainActivity.js posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent started() {
        idle();
        // getNextStartedActivity removes the intent it returns, so each call sees the next one, or
        // null when none was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The height is fixed at 64; the width is a parameter so that an odd width can be tested.
     */
    private String png(int color, int width) throws Exception {
        Bitmap b = Bitmap.createBitmap(width, 64, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the decoded pixels keep the exact color.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getPath();
    }

    @Test
    public void startLoadsThePageAndEventsReachItUntilDestroy() {
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        Host.emit("{\"a\":1}");
        // Each event is wrapped in a guarded call, so a page without window.onEvent ignores it.
        assertEquals("window.onEvent && window.onEvent({\"a\":1})", shadowOf(web).getLastEvaluatedJavascript());
        // Destroying runs onDestroy and Host.activityGone, after which emit reaches no page: the
        // last script stays the first event.
        controller.destroy();
        Host.emit("{\"a\":2}");
        assertEquals("window.onEvent && window.onEvent({\"a\":1})", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void clipboardRoundTripFromMainAndBridgeThreads() throws Exception {
        bridge.copyText("hello");
        // The copy takes effect only once the main looper runs.
        idle();
        assertEquals("hello", bridge.pasteText());
        // A paste off the main thread may wait on the main looper, which here runs only when
        // idled; the loop idles it every 10 ms for up to 500 rounds, about 5 s.
        FutureTask<String> paste = new FutureTask<>(bridge::pasteText);
        new Thread(paste).start();
        for (int i = 0; i < 500 && !paste.isDone(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertEquals("hello", paste.get(1, TimeUnit.SECONDS));
    }

    @Test
    public void shareVideosSendsOneOrSeveralAndNothingForNone() {
        bridge.shareVideos("[\"content://media/1\"]");
        // Sharing goes through a chooser; the actual send intent is the chooser's EXTRA_INTENT.
        Intent one = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertEquals(Uri.parse("content://media/1"), one.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        bridge.shareVideos("[\"content://media/1\",\"content://media/2\"]");
        Intent two = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, two.getAction());
        assertEquals(2, two.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class).size());
        // Both an empty list and unparsable JSON start nothing, so started() after both is null.
        bridge.shareVideos("[]");
        bridge.shareVideos("not json");
        assertNull(started());
        bridge.playVideo("file:///clip.mp4");
        Intent play = started();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
    }

    @Test
    public void machinePartsHasTheModel() throws Exception {
        assertTrue(new JSONObject(bridge.machineParts()).has("model"));
    }

    @Test
    public void vibrateIs18Milliseconds() {
        bridge.vibrate();
        assertEquals(18, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void jobNotificationsFollowTheJob() {
        bridge.jobStarted("Beach day");
        Intent start = shadowOf(app).getNextStartedService();
        // Robolectric does not run a started service by itself, so the service is built from the
        // recorded intent and onStartCommand is run to obtain its foreground notification.
        WorkService service = Robolectric.buildService(WorkService.class, start).create().startCommand(0, 1).get();
        Notification working = shadowOf(service).getLastForegroundNotification();
        assertEquals("Beach day", working.extras.getString(Notification.EXTRA_TITLE));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // This gives "40% · 1:15 left", and the title stays "Beach day" from jobStarted.
        bridge.progress("40", 75);
        Notification progress = shadowOf(nm).getNotification(WorkService.WORK_ID);
        assertEquals("Beach day", progress.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("40% · 1:15 left", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        bridge.jobEnded();
        assertEquals(WorkService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        bridge.notifyDone("Beach day");
        Notification done = shadowOf(nm).getNotification(WorkService.DONE_ID);
        assertEquals("Beach day", done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(),
            shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void saveVideoCopiesIntoTheGalleryCollection() throws Exception {
        File clip = tmp.newFile("clip.mp4");
        byte[] bytes = {1, 2, 3, 4};
        Files.write(clip.toPath(), bytes);
        ShadowContentResolver cr = shadowOf(app.getContentResolver());
        // The shadow resolver numbers inserted rows from 1, so the first insert's uri ends in /1.
        Uri uri = Uri.parse(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) + "/1");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Captures whatever saveVideo writes to that uri.
        cr.registerOutputStream(uri, saved);
        assertEquals(uri.toString(), bridge.saveVideo(clip.getPath(), "a/b", "clip.mp4"));
        assertArrayEquals(bytes, saved.toByteArray());
        // The collection "a/b" becomes the folder "a b" under Movies/Clipper: the slash turns into
        // a space.
        assertEquals("Movies/Clipper/a b",
            cr.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Video.Media.RELATIVE_PATH));
    }

    @Test
    public void saveVideoOfAMissingClipDeletesItsPendingEntry() {
        Uri uri = Uri.parse(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) + "/1");
        // The pending gallery entry is inserted before the copy fails; the exception still reaches
        // the caller and the entry is deleted.
        assertThrows(FileNotFoundException.class,
            () -> bridge.saveVideo(new File(tmp.getRoot(), "none.mp4").getPath(), "", "none.mp4"));
        assertEquals(List.of(uri), shadowOf(app.getContentResolver()).getDeletedUris());
    }

    @Test
    public void imageBrightnessOfWhiteBlackAndMissing() throws Exception {
        // White gives 255, black 0, and an unreadable file -1.
        assertEquals(255, bridge.imageBrightness(png(Color.WHITE, 64)));
        assertEquals(0, bridge.imageBrightness(png(Color.BLACK, 64)));
        assertEquals(-1, bridge.imageBrightness(new File(tmp.getRoot(), "none.png").getPath()));
    }

    @Test
    public void titlePngWritesTheCardOfAtMostThreeLines() throws Exception {
        String path = new File(tmp.getRoot(), "title.png").getPath();
        // titlePng returns "[width, height]", which parses as a JSON array.
        JSONArray size = new JSONArray(bridge.titlePng("Best moments", 1080, path));
        Bitmap card = BitmapFactory.decodeFile(path);
        assertEquals(size.getInt(0), card.getWidth());
        assertEquals(size.getInt(1), card.getHeight());
        // The card is expected to be opaque white at the middle of its second row from the top.
        assertEquals(0xFFFFFFFF, card.getPixel(card.getWidth() / 2, 2));
        String words = "one two three four five six seven eight nine ten eleven twelve thirteen fourteen "
            + "fifteen sixteen seventeen eighteen nineteen twenty";
        // padY 25 twice, three lines of 70 and the 10 px shadow margin.
        assertEquals(270, new JSONArray(bridge.titlePng(words, 1080, path)).getInt(1));
        // Blank text gives null instead of a size.
        assertNull(bridge.titlePng("  ", 1080, path));
    }

    @Test
    public void detectFacesGivesHeadBoxesAndNothingForAMissingFile() throws Exception {
        // A file that cannot be read gives an empty list.
        assertEquals("[]", bridge.detectFaces(new File(tmp.getRoot(), "none.png").getPath()));
        // An odd width is cut to an even one before detection.
        JSONArray box = new JSONArray(bridge.detectFaces(png(Color.GRAY, 65)));
        // One face gives four numbers; their values follow from OneFaceDetector's face at (100,
        // 100) with eyes 50 px apart.
        assertEquals(4, box.length());
        assertEquals(40, box.getDouble(0), 0.01);
        assertEquals(41.2, box.getDouble(1), 0.01);
        assertEquals(120, box.getDouble(2), 0.01);
        assertEquals(140, box.getDouble(3), 0.01);
    }
}
