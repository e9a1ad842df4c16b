/*
 * Posts a notification when an image or video in one status folder has changed since a stored
 * timestamp; nothing is copied. start() runs checkForNewFiles(), which lists the folder and reads
 * or seeds the timestamp in preferences under the StatusInfo's prefs key. For each newer file it
 * calls notifyImage() or notifyVideo() according to the file's extension. Images post under the
 * StatusInfo's notification id and videos under that id plus one, each opening the StatusInfo's
 * activity, and both move the stored timestamp to the newest file time in the folder.
 */
package com.selletor.services.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.selletor.model.StatusInfo;
import com.selletor.utils.StatusUtils;
import com.statussaverteam.statussaver.R;

import java.io.File;
import java.util.Date;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class NewStatusNotifier {

    /**
     * Static, shared by all instances; it only decides whether the loop runs.
     */
    private static int savedCount;
    private NotificationManager notificationManager;
    /**
     * Created for its side effect of setting the helper's shared context.
     */
    private StatusUtils fileUtils;
    private Context context;
    private StatusInfo status;
    public static NotificationCompat.Builder notificationBuilder;
    private Notification notification;

    public NewStatusNotifier(Context context, NotificationManager notificationManager,
                             StatusInfo status) {
        this.context = context;
        this.status = status;
        fileUtils = new StatusUtils(context);
        this.notificationManager = notificationManager;
    }

    /**
     * Works from the status parameter, which shadows the field; the caller passes the field.
     */
    private void notifyImage(StatusInfo status) {
        // Android 8.0 and later need a channel id, so there the builder gets "Status Saver".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(context, "Status Saver");
        } else {
            notificationBuilder = new NotificationCompat.Builder(context);
        }
        /**
         * An Intent is needed for the Pending Intent.
         */
        Intent intent = new Intent(context, status.getActivityClass());
        // With FLAG_ACTIVITY_CLEAR_TOP, an existing instance of the activity is brought forward
        // and the activities above it are finished, instead of another copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The PendingIntent request code is the notification id, which keeps it apart from the
        // video one at id plus one. Being ongoing, the notification cannot be swiped away, while
        // auto-cancel removes it on tap.
        notificationBuilder.setContentTitle(status.getTitle())
                .setContentText("New Image Status, Refresh Now!")
                .setContentIntent(PendingIntent
                        .getActivity(context,
                                status.getNotificationId(),
                                intent, 0))
                .setSmallIcon(status.getIconRes())
                .setAutoCancel(true)
                .setOngoing(true)
                .setVibrate(new long[]{0, 100, 100, 100})
                .setColor(ContextCompat.getColor(
                        context, R.color.colorAccent));
        notification = notificationBuilder.build();
        // Posting again under the same id replaces the shown notification, so several new images
        // in one pass leave one image notification.
        notificationManager
                .notify(
                        status
                                .getNotificationId(),
                notificationBuilder
                        .build());

        SharedPreferences mPrefs = context
                .getSharedPreferences(
                        status
                                .getPrefsKey(),
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPrefs.edit();
        // Stores the newest modification time in the folder, so the next pass counts from there;
        // several calls in one pass all store the same value.
        mEditor.putLong(status
                        .getPrefsKey(),
                StatusUtils.getLatestFile(status
                        .getStatusPath())
                        .lastModified()).apply();
    }


    private void checkForNewFiles() {
        File[] files = null;

        // Without both storage permissions nothing is listed, notified or stored.
        if (ContextCompat.checkSelfPermission(context,
                WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context,
                READ_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED
                ) {
            return;
        }

        File mediaDir = new File(status.getStatusPath());
        // A plain file at the status path is deleted so that a folder can be made in its place.
        if (mediaDir.isFile()) {
            mediaDir.delete();
        }

        if (!mediaDir.isDirectory()) {
            mediaDir.mkdirs();
        }

        if (!mediaDir.exists()) {
            mediaDir.mkdirs();
        }

        try {
            // If listFiles() returns null, files stays null and only the timestamp is stored.
            if (mediaDir.isDirectory()) {
                files = new File(status.getStatusPath()).listFiles();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        SharedPreferences mPrefs = context.getSharedPreferences(status.getPrefsKey(), Context.MODE_PRIVATE);
        // With nothing stored, the default is now, so the first pass ignores files already
        // present; it is stored, so that later passes see the files that come after it.
        long lastCopiedTime = mPrefs.getLong(status.getPrefsKey(), System.currentTimeMillis());
        if (!mPrefs.contains(status.getPrefsKey())) mPrefs.edit().putLong(status.getPrefsKey(), lastCopiedTime).apply();
        Date lastSaveTime = new Date(lastCopiedTime);

        if (files != null)
            savedCount = files.length;

        if (files != null && savedCount > 0) {
            for (File file : files) {
                Date lastModified = new Date(file.lastModified());
                // Only strictly newer files count: with 1000 stored, a file at 1000 gives nothing
                // and a file at 1500 gives a notification. An image and a video in one pass give
                // two notifications, one per id.
                if (lastModified.compareTo(lastSaveTime) > 0) {
                    if (StatusUtils.isImage(file)) {
                        notifyImage(status);
                    }
                    if (StatusUtils.isVideo(file)) {
                        notifyVideo(status);
                    }
                }

            }
        }
    }

    /**
     * Mirrors notifyImage() with the video text and the notification id plus one, used both as
     * request code and for notify(). Example: with id 5, images show as 5 and videos as 6, so both
     * can be seen side by side.
     */
    private void notifyVideo(StatusInfo status) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(context, "Status Saver");
        } else {
            notificationBuilder = new NotificationCompat.Builder(context);
        }
        Intent intent = new Intent(context, status.getActivityClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationBuilder.setContentTitle(status.getTitle())
                .setContentText("New Video Status, Refresh Now!")
                .setContentIntent(PendingIntent
                        .getActivity(
                                context,
                                status.getNotificationId() +
                                        1, intent, 0))
                .setSmallIcon(status.getIconRes())
                .setAutoCancel(true)
                .setOngoing(true)
                .setVibrate(new long[]{0, 100, 100, 100})
                .setColor(ContextCompat.getColor(
                        context,
                        R.color
                                .colorAccent));
        notification = notificationBuilder.build();
        notificationManager
                .notify(
                        status
                                .getNotificationId() +
                                1,
                notificationBuilder
                        .build());
        SharedPreferences mPrefs = context
                .getSharedPreferences(
                        status
                                .getPrefsKey(),
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPrefs.edit();
        mEditor.putLong(status
                        .getPrefsKey(),
                StatusUtils.getLatestFile(status
                        .getStatusPath())
                        .lastModified()).apply();
    }

    /**
     * Runs one pass on the calling thread and returns this for chaining.
     */
    public NewStatusNotifier start() {
        checkForNewFiles();
        return this;
    }
}
