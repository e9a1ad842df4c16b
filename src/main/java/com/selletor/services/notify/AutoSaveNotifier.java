/*
 * Copies new image and video files from one status folder into a fixed folder under the external
 * storage root, asks the media scanner to index each copy and posts a notification for it. start()
 * runs one pass of checkForNewFiles(). That pass lists the folder and compares each file's
 * modification time with a timestamp stored in preferences under the StatusInfo's prefs key. For
 * each newer file it builds the notification, moves the timestamp forward and hands both to
 * saveFileAndNotify(). The notification's content intent is a broadcast to DismissReceiver
 * carrying the notification id, which the receiver uses to cancel it.
 */
package com.selletor.services.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.selletor.model.StatusInfo;
import com.selletor.utils.StatusUtils;
import com.statussaverteam.statussaver.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Date;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class AutoSaveNotifier {

    /**
     * Static, so every instance shares it; it holds the entry count of the latest listing and only
     * decides whether the loop runs.
     */
    private static int savedCount;
    private NotificationManager notificationManager;
    /**
     * Created for its side effect of setting the helper's shared context.
     */
    private StatusUtils fileUtils;
    private Context context;
    private StatusInfo status;
    /**
     * Replaced for each new file; being static, it keeps the last builder made by any instance.
     */
    public static NotificationCompat.Builder notificationBuilder;
    private Notification notification;

    public AutoSaveNotifier(Context context, NotificationManager notificationManager,
                            StatusInfo status) {
        this.context = context;
        this.status = status;
        fileUtils = new StatusUtils(context);
        this.notificationManager = notificationManager;
        // Registered on the application context, so it is not tied to the lifetime of the context
        // passed in; each new instance registers one more receiver.
        this.context.getApplicationContext().registerReceiver(
                new DismissReceiver(this), new IntentFilter()
        );
    }

    /**
     * Check new files.
     */
    private void checkForNewFiles() {
        File[] files = null;

        // Without both storage permissions the pass ends at once, before the folder is touched or
        // the timestamp is stored.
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
            // listFiles() is called only on a directory; if it still returns null, files stays
            // null and the pass only stores the timestamp below.
            if (mediaDir.isDirectory()) {
                files = new File(status.getStatusPath()).listFiles();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // The same key names both the preferences file and the timestamp entry in it. With nothing
        // stored, the default is the current time, so on the first pass only files changed after
        // this moment count; it is stored, so that later passes count from it too.
        SharedPreferences mPrefs = context.getSharedPreferences(status.getPrefsKey(), Context.MODE_PRIVATE);
        long lastCopiedTime = mPrefs.getLong(status.getPrefsKey(), System.currentTimeMillis());
        if (!mPrefs.contains(status.getPrefsKey())) mPrefs.edit().putLong(status.getPrefsKey(), lastCopiedTime).apply();
        Date lastSaveTime = new Date(lastCopiedTime);

        if (files != null)
            savedCount = files.length;

        if (files != null && savedCount > 0) {
            for (File file : files) {
                Date lastModified = new Date(file.lastModified());

                // The comparison is strict, so a file whose time equals the stored value is
                // skipped. Example: with a stored time of 1000 and files at 1000 and 1500, only
                // the 1500 file is copied. Only names ending in an extension accepted by
                // StatusUtils.isImage or isVideo count.
                if (lastModified.compareTo(lastSaveTime) > 0 &&
                        (StatusUtils.isImage(file) || StatusUtils.isVideo(file))) {
                    try {
                        // onReceive reads the "notifId" extra from this intent to cancel the
                        // notification.
                        Intent intent = new Intent(context, DismissReceiver.class);
                        intent.putExtra("notifId",
                                status.getNotificationId());
                        PendingIntent dismissIntent = PendingIntent
                                .getBroadcast(context, (int) System.currentTimeMillis(), intent, 0);

                        notificationBuilder = new NotificationCompat.Builder(context);
                        notificationBuilder
                                .setContentTitle(
                                        status
                                                .getTitle())
                                .setContentText("New Status Saved (Auto Save)")
                                .setContentIntent(dismissIntent)
                                .setSmallIcon(
                                        status
                                                .getIconRes())
                                .setAutoCancel(true)
                                .setVibrate(new long[]{0, 100, 100, 100})
                                .setColor(ContextCompat.getColor(context, R.color.colorAccent));
                        notification = notificationBuilder.build();

                        // Set on the built notification; because every file posts under the same
                        // id, a repost replaces the shown notification and alerts only if it was
                        // not already showing.
                        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

                        SharedPreferences.Editor mEditor = context
                                .getSharedPreferences(
                                        status
                                                .getPrefsKey(),
                                        Context.MODE_PRIVATE).edit();
                        // The stored time becomes the newest modification time in the whole
                        // folder, not this file's, and it is written before the copy. Example:
                        // with 1000 stored and files at 1500 and 2000, 2000 is stored after the
                        // first match, yet both files are handled in this pass because
                        // lastSaveTime was read once before the loop.
                        mEditor.putLong(
                                status
                                        .getPrefsKey(), StatusUtils
                                        .getLatestFile(
                                                status
                                                        .getStatusPath()).lastModified()).apply();

                        // Copy, scan and notification happen inside; failures after the
                        // destination file exists are printed there and do not reach this catch.
                        saveFileAndNotify(
                                file,
                                notification,
                                status
                                        .getNotificationId());

                    } catch (IOException e) {
                        // A folder or file that cannot be made is printed, and the pass goes on
                        // with the other files.
                        e.printStackTrace();
                    }

                }

            }
        }
    }

    /**
     * The file keeps its name in the destination folder, so a same-named earlier copy is
     * overwritten.
     */
    private void saveFileAndNotify(File file, Notification noty, int notificationId) throws IOException{
        String saveToDir = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/StorySaverSST/";
        File destinationFile = new File(saveToDir + file.getName());

        // createNewFile() can throw IOException here, which goes to the caller; errors from the
        // copy itself are caught below.
        if (!destinationFile.getParentFile().exists())
            destinationFile.getParentFile().mkdirs();

        if (!destinationFile.exists())
            destinationFile.createNewFile();

        FileChannel src = null;
        FileChannel dst = null;
        try {
            try {
                FileInputStream sourceFile = new FileInputStream(file);
                src = sourceFile.getChannel();
                FileOutputStream destinationFileStream = new FileOutputStream(destinationFile);
                dst = destinationFileStream.getChannel();
                dst.transferFrom(src, 0, src.size());
                // Have the media scanner pick up the copy.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                    // From API 19 scanFile() is used with no MIME types and no callback; older
                    // releases get the scan-file broadcast instead.
                    MediaScannerConnection.scanFile(context, new String[]
                                    {saveToDir + file.getName()},
                            null, null);
                } else {
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(new File(saveToDir + file.getName()))));
                }
                // Posted only after the copy and scan request raised nothing, so a failed copy
                // shows no notification.
                notificationManager.notify(notificationId, noty);
            } finally {
                if (src != null) {
                    src.close();
                }
                if (dst != null) {
                    dst.close();
                }
            }
        } catch (Throwable e) {
            // Any error, including one from close(), is printed and not passed on.
            e.printStackTrace();
        }
    }

    public AutoSaveNotifier start() {
        checkForNewFiles();
        return this;
    }

    private static class DismissReceiver extends BroadcastReceiver {

        private final AutoSaveNotifier owner;

        DismissReceiver(AutoSaveNotifier owner) {
            this.owner = owner;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cancels the notification whose id came in the "notifId" extra, then broadcasts
            // ACTION_CLOSE_SYSTEM_DIALOGS to close the notification shade.
            NotificationManager manager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(intent.getExtras().getInt("notifId"));
            Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            context.sendBroadcast(it);
        }
    }
}
