/*
 * A started service that runs a pass over three status folders (WhatsApp, Business, GB) every five
 * seconds on a main-thread Handler. Each folder is described by a StatusInfo and gets one
 * notifier: AutoSaveNotifier when "auto_save" is on (the default), NewStatusNotifier when it is
 * off. The pass calls start on whichever kind was built. The preference is read once in onCreate,
 * so a change takes effect only when the service is created again. The pass reposts itself until
 * onDestroy removes it.
 */
package com.selletor.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.selletor.gsmarea.stock.BusinessActivity;
import com.selletor.gsmarea.stock.GBActivity;
import com.selletor.gsmarea.stock.core.MainActivity;
import com.selletor.model.StatusInfo;
import com.selletor.services.notify.AutoSaveNotifier;
import com.selletor.services.notify.NewStatusNotifier;
import com.statussaverteam.statussaver.R;

/**
 * Watches the WhatsApp, Business and GB status folders, one notifier each, with a pass every
 * few seconds: new statuses are announced, or saved when the "auto_save" preference is on.
 */
public class NotificationService extends Service {
    static final long PASS_INTERVAL_MS = 5000;
    private final Handler handler = new Handler();
    private boolean autoSave;
    private AutoSaveNotifier[] autoSavers;
    private NewStatusNotifier[] notifiers;

    /**
     * The builder of the last notification a notifier built, or null while none was built.
     */
    public static NotificationCompat.Builder getSharedBuilder() {
        // If both notifier kinds have built something, NewStatusNotifier's builder wins.
        return NewStatusNotifier.notificationBuilder != null
                ? NewStatusNotifier.notificationBuilder : AutoSaveNotifier.notificationBuilder;
    }

    private final Runnable pass = new Runnable() {
        @Override
        public void run() {
            // Both arrays have statuses.length slots, but only the kind chosen by autoSave is
            // filled. The same autoSave value picks which array is read, so index i always finds a
            // built notifier.
            for (int i = 0; i < notifiers.length; i++) {
                if (autoSave) {
                    autoSavers[i].start();
                } else {
                    notifiers[i].start();
                }
            }
            // Rescheduling at the end of the pass means passes never overlap. The next one starts
            // five seconds after this one finishes.
            handler.postDelayed(this, PASS_INTERVAL_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel id and name are both "Status Saver"; channels exist only from Android O, so
            // older versions skip this.
            manager.createNotificationChannel(new NotificationChannel("Status Saver", "Status Saver",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Notification ids step by two (1, 3, 5), leaving id + 1 free for each folder's second
        // notification as StatusInfo describes.
        StatusInfo[] statuses = {
                new StatusInfo(root + "/WhatsApp/Media/.Statuses/", "waLatestFile", 1,
                        "WhatsApp Status", R.drawable.ic_notification, MainActivity.class),
                new StatusInfo(root + "/WhatsApp Business/Media/.Statuses/", "businessLatestFile", 3,
                        "WhatsApp Business Status", R.drawable.ic_notification, BusinessActivity.class),
                new StatusInfo(root + "/GBWhatsApp/Media/.Statuses/", "gbLatestFile", 5,
                        "GB WhatsApp Status", R.drawable.ic_notification, GBActivity.class)
        };
        // Defaults to true, so a fresh install auto-saves rather than only notifying.
        autoSave = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("auto_save", true);
        autoSavers = new AutoSaveNotifier[statuses.length];
        notifiers = new NewStatusNotifier[statuses.length];
        for (int i = 0; i < statuses.length; i++) {
            if (autoSave) {
                autoSavers[i] = new AutoSaveNotifier(this, manager, statuses[i]);
            } else {
                notifiers[i] = new NewStatusNotifier(this, manager, statuses[i]);
            }
        }
        // The first pass runs as soon as the main thread is free, not after a delay.
        handler.post(pass);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service if it is killed; the intent itself is not used.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(pass);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding yields no interface.
        return null;
    }
}
