/*
 * Shows a job's progress in one notification: ready sets up the channel and builder, update
 * redraws at most once per interval, and finish turns the notification into a dismissible end
 * notice; update and finish do nothing until ready has returned true.
 */
package com.dev.downloader.plugin;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dev.downloader.DownloadManager;

/**
 * A notification of a job's progress and end, at most one update each interval, with the app's
 * icon orbit_download_icon.
 */
public class NotificationProgress {
    private static final String CHANNEL = "orbit_download";
    private final Context context;
    private final int id;
    private final long interval;
    private long lastUpdate;
    private NotificationCompat.Builder builder;

    public NotificationProgress(String orbitId, long interval) {
        this.context = DownloadManager.getContext();
        // The same orbit id always gives the same id, so each notify replaces this job's
        // notification instead of adding another.
        this.id = orbitId.hashCode();
        this.interval = interval;
    }

    public boolean ready() {
        if (context == null || !NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return false;
        }
        // getIdentifier returns 0 when the app has no such drawable, and then no builder is made.
        int icon = context.getResources().getIdentifier("orbit_download_icon", "drawable", context.getPackageName());
        if (icon == 0) {
            return false;
        }
        // Notification channels exist only from Android 8 on, where each notification needs one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, "Downloads", NotificationManager.IMPORTANCE_LOW));
        }
        builder = new NotificationCompat.Builder(context, CHANNEL).setSmallIcon(icon).setContentTitle("Downloading")
                .setOnlyAlertOnce(true).setOngoing(true);
        return true;
    }

    public synchronized void update(long bytes, long total) {
        long now = System.currentTimeMillis();
        // lastUpdate starts at 0, so the first call always draws.
        if (builder == null || now - lastUpdate < interval) {
            return;
        }
        lastUpdate = now;
        // For example, 512 of 2048 bytes gives 25; a total of 0 or less shows an indeterminate bar
        // at 0%.
        int percent = total > 0 ? (int) (bytes * 100 / total) : 0;
        builder.setProgress(100, percent, total <= 0).setContentText(percent + "%");
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }

    public synchronized void finish() {
        if (builder == null) {
            return;
        }
        builder.setProgress(0, 0, false).setOngoing(false).setContentTitle("Download complete").setContentText("100%");
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }
}
