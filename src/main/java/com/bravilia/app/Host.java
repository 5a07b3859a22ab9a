/*
 * Bridges the web page to Android: clipboard, share and view intents, gallery saving, image
 * analysis, title rendering and notification calls to WorkService. init must run first, because
 * nearly every method reads the application context it stores. Page events go out through emit to
 * the current activity. Work that needs the main thread is posted to a main-looper Handler. Most
 * failures are swallowed and reported as empty or absent results.
 */
package com.bravilia.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;

import com.arthenica.ffmpegkit.FFmpegKitConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static native helpers used by the web page; events go back to the page through
 * {@link #emit}.
 */
public final class Host {

    /**
     * The current activity. activityGone clears it only for the same instance, so a newer activity
     * is not dropped by an older one's teardown.
     */
    private static volatile MainActivity activity;
    private static Context app;
    private static final Handler main = new Handler(Looper.getMainLooper());

    private Host() {}

    public static void init(MainActivity a) {
        activity = a;
        app = a.getApplicationContext();
        try {
            // Keep only a few recent sessions.
            FFmpegKitConfig.setSessionHistorySize(4);
        } catch (Throwable ignored) {}
        WorkService.createChannels(app);
    }

    public static void activityGone(MainActivity a) {
        if (activity == a) activity = null;
    }

    public static void emit(String json) {
        MainActivity a = activity;
        // The json text is pasted straight into the script, so it must be a valid JavaScript
        // expression. The call is guarded so it is skipped when the page defines no onEvent
        // handler. Events are dropped while no activity is attached.
        if (a != null) a.js("window.onEvent && window.onEvent(" + json + ")");
    }

    public static String pasteText() {
        FutureTask<String> task = new FutureTask<>(new Callable<String>() {
            public String call() { return getClipboardText(); }
        });
        // The clipboard is read on the main thread. A caller already on that thread runs the task
        // inline, because posting and then blocking in get would deadlock.
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else main.post(task);
        try {
            // Blocks the calling thread until the main thread has run the task; any failure yields
            // an empty string.
            return task.get();
        } catch (Exception e) {
            return "";
        }
    }

    public static void copyText(String s) {
        // Fire-and-forget; the caller does not wait for the clipboard to be written.
        main.post(new Runnable() {
            public void run() { putClipboardText(s); }
        });
    }

    private static void putClipboardText(String s) {
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("Clipper", s));
    }

    private static String getClipboardText() {
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null || !cm.hasPrimaryClip() || cm.getPrimaryClip() == null) return "";
        ClipData cd = cm.getPrimaryClip();
        if (cd.getItemCount() == 0) return "";
        // Only the first item is used, coerced to text so non-plain clips still give a string.
        CharSequence cs = cd.getItemAt(0).coerceToText(app);
        return cs == null ? "" : cs.toString();
    }

    /** Opens the share sheet with the given text. */
    public static void shareText(String url) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, url);
        startSafe(Intent.createChooser(send, "Send to Clipper support"));
    }

    public static void openUrl(String url) {
        startSafe(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Hands saved clips to the system share sheet. urlsJson is a JSON array of uris. */
    public static void shareVideos(String urlsJson) {
        try {
            JSONArray ja = new JSONArray(urlsJson);
            ArrayList<Uri> uris = new ArrayList<>();
            for (int i = 0; i < ja.length(); i++) uris.add(Uri.parse(ja.getString(i)));
            if (uris.isEmpty()) return;
            Intent send;
            // One uri uses ACTION_SEND with a single stream extra; two or more use
            // ACTION_SEND_MULTIPLE with a list. Malformed JSON or an empty array shares nothing.
            if (uris.size() == 1) {
                send = new Intent(Intent.ACTION_SEND);
                send.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            } else {
                send = new Intent(Intent.ACTION_SEND_MULTIPLE);
                send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
            send.setType("video/mp4");
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startSafe(Intent.createChooser(send, "Post your clip"));
        } catch (Exception ignored) {}
    }

    /** Opens a saved clip in the default video player (file:// or content:// uri). */
    public static void playVideo(String uri) {
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(Uri.parse(uri), "video/mp4");
        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startSafe(view);
    }

    public static void openGallery() {
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
        startSafe(view);
    }

    /** Android device identifiers as a JSON string. */
    public static String machineParts() {
        JSONObject o = new JSONObject();
        // Each identifier sits in its own try, so a failing source just leaves its key ("aid",
        // "drm" or "model") out of the result.
        try {
            o.put("aid", android.provider.Settings.Secure.getString(
                app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
        } catch (Exception ignored) {}
        android.media.MediaDrm drm2 = null;
        try {
            drm2 = new android.media.MediaDrm(new java.util.UUID(-1301668207276963122L, -6645017420763422227L));
            byte[] id = drm2.getPropertyByteArray("deviceUniqueId");
            StringBuilder sb = new StringBuilder();
            // Hex-encodes the property bytes, two lowercase digits per byte.
            for (byte b : id) sb.append(String.format("%02x", b));
            o.put("drm", sb.toString());
        } catch (Throwable ignored) {
        } finally {
            try {
                if (drm2 != null) {
                    if (Build.VERSION.SDK_INT >= 28) drm2.release(); else drm2.release();
                }
            } catch (Throwable ignored) {}
        }
        try {
            o.put("model", Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.BOARD + "|" + Build.HARDWARE);
        } catch (Exception ignored) {}
        return o.toString();
    }

    private static void startSafe(Intent i) {
        // NEW_TASK is required when the fallback path starts the activity from the application
        // context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        main.post(new Runnable() {
            public void run() { startActivityNow(i); }
        });
    }

    private static void startActivityNow(Intent i) {
        try {
            Activity a = activity;
            // Falls back to the application context when no activity is attached. Failures, such
            // as no app handling the intent, are ignored.
            if (a != null) a.startActivity(i);
            else app.startActivity(i);
        } catch (Exception ignored) {}
    }

    /**
     * Unpacks the bundled font assets to files/engine/fonts once per app update and
     * registers them, with the system fonts, as FFmpegKit font directories. Returns the
     * engine directory.
     */
    public static String prepareFiles() throws PackageManager.NameNotFoundException, IOException {
        File dir = new File(app.getFilesDir(), "engine");
        File fonts = new File(dir, "fonts");
        File stamp = new File(dir, ".version");
        String version = String.valueOf(app.getPackageManager()
            .getPackageInfo(app.getPackageName(), 0).lastUpdateTime);
        // The stamp holds the package's lastUpdateTime, so fonts are recopied when the stamp is
        // missing or the app has been updated since. The && keeps readAll from opening a stamp
        // that does not exist.
        boolean fresh = stamp.exists() && version.equals(readAll(new FileInputStream(stamp)));
        if (!fresh) {
            fonts.mkdirs();
            AssetManager am = app.getAssets();
            String[] names = am.list("fonts");
            if (names != null) {
                for (String n : names) {
                    try (InputStream in = am.open("fonts/" + n);
                         OutputStream out = new FileOutputStream(new File(fonts, n))) {
                        copy(in, out);
                    }
                }
            }
            // The stamp is written only after every font copy succeeds, so a copy that fails
            // partway is retried on the next call.
            try (OutputStream out = new FileOutputStream(stamp)) {
                out.write(version.getBytes("UTF-8"));
            }
        }
        useFonts(fonts);
        return dir.getAbsolutePath();
    }

    private static String readAll(InputStream in) throws IOException {
        // Does a single read of at most 1024 bytes, which is enough for the stamp's number; an
        // empty or unreadable read gives "".
        try (InputStream s = in) {
            byte[] b = new byte[1024];
            int n = s.read(b);
            return n > 0 ? new String(b, 0, n, "UTF-8") : "";
        }
    }

    /** Tells the work service that a job has started. */
    public static void jobStarted(String title) {
        WorkService.start(app, title);
    }

    public static void progress(String percent, int etaSeconds) {
        WorkService.update(app, percent, etaSeconds);
    }

    public static void jobEnded() {
        WorkService.stop(app);
    }

    public static void notifyDone(String title) {
        WorkService.done(app, title);
    }

    public static void vibrate() {
        try {
            Vibrator v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null) return;
            // A one-shot 18 ms pulse at the default amplitude; any failure is ignored.
            v.vibrate(VibrationEffect.createOneShot(18, VibrationEffect.DEFAULT_AMPLITUDE));
        } catch (Exception ignored) {}
    }

    /**
     * Copies a rendered clip into the gallery under Movies/Clipper/&lt;collection&gt; and
     * returns its uri.
     */
    public static String saveVideo(String path, String collection, String name)
            throws Exception {
        File src = new File(path);
        ContentResolver cr = app.getContentResolver();
        // Replaces each of \ / : * ? " < > | with a space and then trims, so "Trip/Day 1" becomes
        // "Trip Day 1".
        String safeCol = collection.replaceAll("[\\\\/:*?\"<>|]", " ").trim();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Video.Media.DISPLAY_NAME, name);
            cv.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            cv.put(MediaStore.Video.Media.RELATIVE_PATH,
                Environment.DIRECTORY_MOVIES + "/Clipper/" + safeCol);
            // The row stays pending, hidden from other apps, until the copy finishes and
            // IS_PENDING is reset to 0 below.
            cv.put(MediaStore.Video.Media.IS_PENDING, 1);
            Uri out = cr.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), cv);
            if (out == null) throw new Exception("gallery insert failed");
            try (InputStream in = new FileInputStream(src);
                 OutputStream os = cr.openOutputStream(out)) {
                copy(in, os);
            } catch (Exception e) {
                // A failed copy removes the half-written gallery entry before rethrowing.
                cr.delete(out, null, null);
                throw e;
            }
            cv.clear();
            cv.put(MediaStore.Video.Media.IS_PENDING, 0);
            cr.update(out, cv, null, null);
            return out.toString();
        } else {
            // Before Q, the file is written straight into the public Movies folder and then
            // registered by its path.
            File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES), "Clipper/" + safeCol);
            dir.mkdirs();
            File out = new File(dir, name);
            try (InputStream in = new FileInputStream(src);
                 OutputStream os = new FileOutputStream(out)) {
                copy(in, os);
            }
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Video.Media.DATA, out.getAbsolutePath());
            cv.put(MediaStore.Video.Media.DISPLAY_NAME, name);
            cv.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            Uri u = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
            return u != null ? u.toString() : Uri.fromFile(out).toString();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Uses a 262144-byte (256 KiB) buffer and stops on end of stream.
        byte[] buf = new byte[1 << 18];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    /**
     * Finds faces in an image file. Returns head boxes as flat [x,y,w,h,...] values.
     */
    public static float[] detectFaces(String frame) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap src = BitmapFactory.decodeFile(frame, opt);
        if (src == null) return new float[0];

        // FaceDetector needs an even width; it also only handles RGB_565.
        if (src.getWidth() % 2 == 1) {
            // Trimming one column keeps the scale close to 1. The copy then restores RGB_565,
            // which the scaled bitmap may not keep.
            Bitmap b = Bitmap.createScaledBitmap(src, src.getWidth() - 1, src.getHeight(), true);
            src.recycle();
            src = b.copy(Bitmap.Config.RGB_565, false);
            b.recycle();
        }
        // Up to six faces are searched for.
        FaceDetector.Face[] found = new FaceDetector.Face[6];
        int n = new FaceDetector(src.getWidth(), src.getHeight(), found.length).findFaces(src, found);

        ArrayList<Float> rects = new ArrayList<>();
        PointF mid = new PointF();
        for (int i = 0; i < n; i++) {
            // Detections below 0.4 confidence are skipped.
            if (found[i] == null || found[i].confidence() < 0.4f) continue;
            found[i].getMidPoint(mid);
            float eye = found[i].eyesDistance();
            // The head box is sized from the eye distance and centred horizontally on the eye
            // midpoint, with its top 42% of its height above that point. For eyes 50 apart at
            // (300,200): w=120, h=140, x=240, y=141.2. Coordinates are in the pixels of the
            // decoded bitmap, trimmed if it was odd-width.
            float w = eye * 2.4f, h = eye * 2.8f;
            float x = mid.x - w / 2f;
            float y = mid.y - h * 0.42f;
            rects.add(x);
            rects.add(y);
            rects.add(w);
            rects.add(h);
        }
        src.recycle();
        // The result holds four values per kept face and is empty when none are kept.
        float[] out = new float[rects.size()];
        for (int i = 0; i < out.length; i++) out[i] = rects.get(i);
        return out;
    }

    /**
     * Average brightness of an image file, sampled; -1 if it cannot be read.
     */
    public static int imageBrightness(String path) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Decoding at 1/8 scale and then sampling every second pixel in each direction keeps the
        // work small.
        opt.inSampleSize = 8;
        Bitmap b = BitmapFactory.decodeFile(path, opt);
        if (b == null) return -1;
        long sum = 0;
        int n = 0;
        for (int y = 0; y < b.getHeight(); y += 2)
            for (int x = 0; x < b.getWidth(); x += 2) {
                int c = b.getPixel(x, y);
                // Each sample adds the integer mean of its RGB channels; (255,128,0) adds 127. The
                // result lies in 0..255.
                sum += ((c >> 16 & 0xff) + (c >> 8 & 0xff) + (c & 0xff)) / 3;
                n++;
            }
        b.recycle();
        return n == 0 ? -1 : (int) (sum / n);
    }

    /**
     * Writes a PNG of the title centered on a white rounded card with a soft shadow.
     * Returns its size, or null when there is no text.
     */
    public static int[] titlePng(String text, int reelW, String path) throws IOException {
        // All dimensions scale with the reel width. For reelW=1080: size≈56.2, maxW=864, padX=39,
        // padY=25, lineH=70.
        float size = reelW * 0.052f;
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        textPaint.setTextSize(size);
        textPaint.setColor(0xFF0F0F0F);

        float maxW = reelW * 0.80f;
        int padX = (int) (size * 0.70f), padY = (int) (size * 0.45f);
        int lineH = (int) (size * 1.25f);

        ArrayList<String> lines = new ArrayList<>();
        String cur = "";
        for (String word : text.trim().split("\\s+")) {
            String test = (cur + " " + word).trim();
            // Greedy wrapping: a word moves to a new line only when the current line is non-empty
            // and would grow too wide, so a single overlong word still gets its own line.
            if (!cur.isEmpty() && textPaint.measureText(test) > maxW - padX * 2) {
                lines.add(cur);
                cur = word;
            } else cur = test;
        }
        if (!cur.isEmpty()) lines.add(cur);
        while (lines.size() > 3) lines.remove(lines.size() - 1);
        // Blank text splits to one empty word, which is never added, so it ends here with null.
        if (lines.isEmpty()) return null;

        float w = 0;
        for (String l : lines) w = Math.max(w, textPaint.measureText(l));
        // Two lines give bh = 2·25 + 2·70 = 190 at reelW=1080.
        int bw = (int) (w + padX * 2), bh = padY * 2 + lineH * lines.size();

        // The extra 10 pixels each way make room for the shadow, drawn offset by 6 right and 8
        // down.
        Bitmap bm = Bitmap.createBitmap(bw + 10, bh + 10, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        float r = size * 0.35f;
        // soft shadow.
        Paint sh = new Paint(Paint.ANTI_ALIAS_FLAG);
        sh.setColor(0x50000000);
        canvas.drawRoundRect(new RectF(6, 8, bw + 6, bh + 8), r, r, sh);
        // card.
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setColor(Color.WHITE);
        canvas.drawRoundRect(new RectF(0, 0, bw, bh), r, r, bg);
        // centered text.
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        for (int i = 0; i < lines.size(); i++) {
            String l = lines.get(i);
            float tw = textPaint.measureText(l);
            // Centres each line vertically in its lineH slot: the slot middle minus half of
            // ascent+descent puts the baseline so the glyph box straddles that middle.
            canvas.drawText(l, (bw - tw) / 2f, padY + lineH * i + lineH / 2f - (fm.ascent + fm.descent) / 2f, textPaint);
        }
        // The returned size includes the 10-pixel shadow margin.
        int[] outSize = {bm.getWidth(), bm.getHeight()};
        try (FileOutputStream fos = new FileOutputStream(path)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        bm.recycle();
        return outSize;
    }

    private static void useFonts(File fontsDir) {
        try {
            // The unpacked bundled fonts are listed ahead of the system fonts; no font-name
            // mapping is passed, and any failure is ignored.
            FFmpegKitConfig.setFontDirectoryList(app, Arrays.asList(
                fontsDir.getAbsolutePath(),
                "/system/fonts"), null);
        } catch (Throwable ignored) {}
    }
}
