/*
 * Tests NotificationService by building MainActivity, taking the service intent it started and
 * running that service under Robolectric, then adding files to fake status folders and moving the
 * main looper's clock on so the service can act on them. Each test grants or withholds storage
 * permission and sets the auto_save preference. It then checks the shadow notification manager,
 * the files copied under StorySaverSST, or the stored latest-file times. The tests look up
 * notifications by id: 1 and 2 for WhatsApp pictures and videos, and 5 for the GBWhatsApp folder.
 */
package com.selletor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.selletor.App;
import com.selletor.gsmarea.stock.GBActivity;
import com.selletor.gsmarea.stock.core.MainActivity;
import com.selletor.services.notify.AutoSaveNotifier;
import com.selletor.services.notify.NewStatusNotifier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

/** New-status notifications and auto-save, through the service MainActivity starts. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    /**
     * Gives each test a fresh folder, which App.storage turns into the storage root, so no files
     * carry from one test to the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File root;
    private File whatsApp;
    private NotificationManager manager;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        root = App.storage(tmp.getRoot());
        whatsApp = new File(root, "WhatsApp/Media/.Statuses");
        // An existing status with file time 1000, so only files added later with larger times
        // (5000, 9000) are expected to count as new.
        App.file(whatsApp, "old.jpg", 1000);
        manager = (NotificationManager) App.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow of the same manager lets the tests count and fetch posted notifications by
        // id.
        notifications = shadowOf(manager);
        // Both notifiers keep their builder in a static field, which outlives a single test, so
        // each test clears it first.
        NewStatusNotifier.notificationBuilder = null;
        AutoSaveNotifier.notificationBuilder = null;
    }

    private static void autoSave(boolean on) {
        PreferenceManager.getDefaultSharedPreferences(App.app()).edit().putBoolean("auto_save", on).commit();
    }

    /** Opens the main screen (it records the newest status) and runs the service it starts. */
    private void startAsTheAppDoes() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The intent MainActivity passed to startService, or null if it started none, as
        // runningServiceIsNotStartedAgain checks.
        Intent service = shadowOf(main).getNextStartedService();
        // Runs the service as the system would: onCreate, then onStartCommand with flags 0 and
        // start id 1.
        Robolectric.buildService(NotificationService.class, service).create().startCommand(0, 1);
        App.idle();
    }

    private static void nextPass() {
        // Moves the main looper six seconds on and runs whatever was posted in that window; each
        // test calls this once for each pass it expects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void newStatusesAreAnnouncedOnceAndOpenTheirScreen() throws Exception {
        App.grantStorage();
        autoSave(false);
        startAsTheAppDoes();
        // The channel exists right after start, before any notification has been posted.
        assertNotNull(manager.getNotificationChannel("Status Saver"));
        assertEquals(0, notifications.size());
        assertNull(NotificationService.getSharedBuilder());

        App.file(whatsApp, "new.jpg", 5000);
        App.file(whatsApp, "new.mp4", 5000);
        nextPass();
        // Picture and video each get their own id, 1 and 2, so neither replaces the other.
        Notification image = notifications.getNotification(1);
        assertEquals("New Image Status, Refresh Now!", text(image));
        assertEquals("WhatsApp Status", image.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(MainActivity.class.getName(), shadowOf(image.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("New Video Status, Refresh Now!", text(notifications.getNotification(2)));
        assertNotNull(NotificationService.getSharedBuilder());

        // After the notifications are cleared, another pass over the same files posts nothing,
        // which is the "once" in the test name.
        manager.cancelAll();
        nextPass();
        assertEquals(0, notifications.size());
    }

    @Test
    public void gbStatusOpensGbScreenWhichClearsNotifications() throws Exception {
        App.grantStorage();
        autoSave(false);
        // A stored GB time of 1000 makes gb.png, at 5000, the newer file.
        App.app().getSharedPreferences("gbLatestFile", 0).edit().putLong("gbLatestFile", 1000).commit();
        startAsTheAppDoes();
        App.file(new File(root, "GBWhatsApp/Media/.Statuses"), "gb.png", 5000);
        // notes.txt is newer still, but it is neither a picture nor a video; the count of 1 shows
        // it gave no notification.
        App.file(new File(root, "GBWhatsApp/Media/.Statuses"), "notes.txt", 6000);
        nextPass();
        assertEquals(1, notifications.size());
        Notification gb = notifications.getNotification(5);
        assertEquals(GBActivity.class.getName(), shadowOf(gb.contentIntent).getSavedIntent().getComponent().getClassName());
        // Opening the GB screen clears every notification, not only the GB one.
        Robolectric.buildActivity(GBActivity.class).setup();
        assertEquals(0, notifications.size());
    }

    @Test
    public void autoSaveCopiesNewStatuses() throws Exception {
        App.grantStorage();
        // auto_save is left unset here, and the test expects a copy, so the unset preference
        // behaves as on.
        startAsTheAppDoes();
        App.file(whatsApp, "new.jpg", 5000);
        App.file(whatsApp, "notes.txt", 5000);
        nextPass();
        assertTrue(new File(root, "StorySaverSST/new.jpg").isFile());
        // Only media is copied: the text file with the same time is left behind.
        assertTrue(!new File(root, "StorySaverSST/notes.txt").exists());
        assertEquals("New Status Saved (Auto Save)", text(notifications.getNotification(1)));
    }

    @Test
    public void statusesAfterAFreshInstallAreAnnounced() throws Exception {
        App.grantStorage();
        autoSave(false);
        startAsTheAppDoes();
        Thread.sleep(1100); // past the stored time even where file times are whole seconds
        // No gbLatestFile is stored, as after a fresh install, and this file's time is the current
        // time, so it is newer than anything recorded at start.
        App.file(new File(root, "GBWhatsApp/Media/.Statuses"), "gb.png", System.currentTimeMillis());
        nextPass();
        assertEquals("New Image Status, Refresh Now!", text(notifications.getNotification(5)));
    }

    @Test
    public void aFailedCopyLeavesAutoSaveRunning() throws Exception {
        App.grantStorage();
        startAsTheAppDoes();
        // A plain file named StorySaverSST sits where the save folder would go, so copying new.jpg
        // fails and nothing is announced.
        File blocker = App.file(root, "StorySaverSST", 1000);
        App.file(whatsApp, "new.jpg", 5000);
        nextPass();
        assertEquals(0, notifications.size());
        // Once the blocker is gone, a newer file is copied on the next pass, so the earlier
        // failure did not stop auto-save.
        blocker.delete();
        App.file(whatsApp, "later.jpg", 9000);
        nextPass();
        assertTrue(new File(root, "StorySaverSST/later.jpg").isFile());
    }

    @Test
    public void withoutStoragePermissionAPassDoesNothing() throws Exception {
        autoSave(false);
        App.app().getSharedPreferences("waLatestFile", 0).edit().putLong("waLatestFile", 1000).commit();
        // The service is only created: it gets no start command and no storage permission.
        Robolectric.buildService(NotificationService.class).create();
        App.file(whatsApp, "new.jpg", 5000);
        nextPass();
        assertEquals(0, notifications.size());
        // The stored WhatsApp time stays at 1000, so the pass did not record new.jpg as seen.
        assertEquals(1000, App.app().getSharedPreferences("waLatestFile", 0).getLong("waLatestFile", 0));
    }

    @Test
    public void runningServiceIsNotStartedAgain() {
        App.grantStorage();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(App.app(), NotificationService.class);
        // The shadow ActivityManager now reports the service as already running.
        shadowOf((ActivityManager) App.app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the service listed as running, MainActivity starts nothing.
        assertNull(shadowOf(main).getNextStartedService());
    }
}
