package com.bravilia.app;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's one screen: the web page in a WebView, which reaches the helpers of {@link Host}
 * through the bridge registered as "Host".
 */
public class MainActivity extends Activity {
    private WebView web;
    /** The FFmpeg command that the page runs now, if any. */
    private volatile FFRunner running;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Host.init(this);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new Bridge(), "Host");
        setContentView(web);
        web.loadUrl("file:///android_asset/index.html");
    }

    @Override
    protected void onDestroy() {
        Host.activityGone(this);
        super.onDestroy();
    }

    /** Evaluates the script in the page; callable from any thread. */
    public void js(String script) {
        runOnUiThread(new Runnable() {
            public void run() { web.evaluateJavascript(script, null); }
        });
    }

    /** What the page calls. Each method runs on WebView's bridge thread. */
    final class Bridge {
        @JavascriptInterface public String pasteText() { return Host.pasteText(); }
        @JavascriptInterface public void copyText(String s) { Host.copyText(s); }
        @JavascriptInterface public void shareText(String url) { Host.shareText(url); }
        @JavascriptInterface public void openUrl(String url) { Host.openUrl(url); }
        @JavascriptInterface public void shareVideos(String urlsJson) { Host.shareVideos(urlsJson); }
        @JavascriptInterface public void playVideo(String uri) { Host.playVideo(uri); }
        @JavascriptInterface public void openGallery() { Host.openGallery(); }
        @JavascriptInterface public String machineParts() { return Host.machineParts(); }
        @JavascriptInterface public String prepareFiles() throws Exception { return Host.prepareFiles(); }
        @JavascriptInterface public void jobStarted(String title) { Host.jobStarted(title); }
        @JavascriptInterface public void progress(String percent, int etaSeconds) { Host.progress(percent, etaSeconds); }
        @JavascriptInterface public void jobEnded() { Host.jobEnded(); }
        @JavascriptInterface public void notifyDone(String title) { Host.notifyDone(title); }
        @JavascriptInterface public void vibrate() { Host.vibrate(); }

        @JavascriptInterface
        public String saveVideo(String path, String collection, String name) throws Exception {
            return Host.saveVideo(path, collection, name);
        }

        @JavascriptInterface
        public String detectFaces(String frame) {
            return Arrays.toString(Host.detectFaces(frame));
        }

        @JavascriptInterface public int imageBrightness(String path) { return Host.imageBrightness(path); }

        @JavascriptInterface
        public String titlePng(String text, int reelW, String path) throws Exception {
            int[] size = Host.titlePng(text, reelW, path);
            return size == null ? null : Arrays.toString(size);
        }

        /**
         * Runs an FFmpeg command given as a JSON array of arguments. Its lines reach the page as
         * {"line": ...} events, then its return code as {"done": ...}.
         */
        @JavascriptInterface
        public void run(String argsJson) throws Exception {
            JSONArray ja = new JSONArray(argsJson);
            String[] args = new String[ja.length()];
            for (int i = 0; i < args.length; i++) args[i] = ja.getString(i);
            FFRunner r = new FFRunner(args);
            running = r;
            r.start();
            new Thread(new Runnable() {
                public void run() {
                    while (true) {
                        // done is read before the poll: once it is set, every line is queued.
                        boolean ended = r.isDone();
                        String line = r.poll(200);
                        if (line != null) Host.emit("{\"line\":" + JSONObject.quote(line) + "}");
                        else if (ended) break;
                    }
                    Host.emit("{\"done\":" + r.returnCode() + "}");
                }
            }, "render-events").start();
        }

        @JavascriptInterface
        public void cancel() {
            FFRunner r = running;
            if (r != null) r.cancel();
        }
    }
}
