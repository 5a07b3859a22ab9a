/*
 * Static helpers, called with any Context, drive the render's foreground notification. start
 * stores the job title in a shared static field and starts the service, whose onStartCommand
 * promotes itself with a title-only notification. update reposts that notification under the same
 * id with progress text, and stop ends the service. done posts a separate, tappable notice on its
 * own channel. createChannels has to run before any of these post, and start before update, or the
 * notification carries the previous job's title or the empty one.
 */
package com.bravilia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.Locale;

/**
 * The foreground service that keeps a render going while the app is in the background, with an
 * ongoing notification of its progress; it also posts the notification of a finished job.
 */
public class WorkService extends Service {
    /**
     * Channel ids: WORK is low importance, so the frequent progress reposts make no sound, while
     * DONE uses default importance for the finished-clip notice.
     */
    private static final String WORK = "work", DONE = "done";
    /**
     * WORK_ID is shared by startForeground and update, so each update replaces the foreground
     * notification; DONE_ID differs, so the finished notice never replaces the ongoing one.
     */
    static final int WORK_ID = 1, DONE_ID = 2;
    /** The running job's title, which every update of its notification keeps. */
    private static volatile String title = "";

    public static void createChannels(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(WORK, "Rendering", NotificationManager.IMPORTANCE_LOW));
        nm.createNotificationChannel(new NotificationChannel(DONE, "Finished clips", NotificationManager.IMPORTANCE_DEFAULT));
    }

    public static void start(Context c, String jobTitle) {
        title = jobTitle;
        c.startForegroundService(new Intent(c, WorkService.class));
    }

    public static void update(Context c, String percent, int etaSeconds) {
        // %% is a literal percent sign; for percent "40" and 75 s, 75/60 = 1 and 75%60 = 15 give
        // "40% · 1:15 left". Locale.US keeps the digits ASCII.
        String text = String.format(Locale.US, "%s%% · %d:%02d left", percent, etaSeconds / 60, etaSeconds % 60);
        c.getSystemService(NotificationManager.class).notify(WORK_ID, working(c, text));
    }

    public static void stop(Context c) {
        c.stopService(new Intent(c, WorkService.class));
    }

    public static void done(Context c, String jobTitle) {
        // Recent Android versions require an explicit mutability flag on a PendingIntent; tapping
        // the notice opens MainActivity.
        PendingIntent open = PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(c, DONE)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(jobTitle)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build();
        c.getSystemService(NotificationManager.class).notify(DONE_ID, n);
    }

    private static Notification working(Context c, String text) {
        return new Notification.Builder(c, WORK)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground promptly or the
        // system stops the app; the text stays null until the first update.
        startForeground(WORK_ID, working(this, null));
        // If the system kills the process, the service is not recreated.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started and stopped.
        return null;
    }
}
