/*
 * Robolectric tests that run the app from its launch: each test points the phone's storage at a
 * fresh temporary folder, starts Splash, answers its permission request through the App helpers
 * and follows the activities it starts. Remote settings reach the app through the "remoteconfig"
 * system property, which a test sets to a properties file written into its temporary folder. The
 * property is cleared after every test, so each test starts with none. Other tests read the
 * shortcut definitions from resources, set the premium flag through PrefsStore, end a grid
 * selection by paging, and check the text DeviceInfo builds.
 */
package com.selletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.gun0912.tedpermission.TedPermissionActivity;
import com.selletor.gsmarea.activity_receivers.ShortcutsReceiver;
import com.selletor.gsmarea.stock.core.MainActivity;
import com.selletor.gsmarea.stock.core.Splash;
import com.selletor.images.ImageFragment;
import com.selletor.services.NotificationService;
import com.selletor.utils.DeviceInfo;
import com.selletor.utils.PrefsStore;
import com.statussaverteam.statussaver.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

/** Splash to the main screen, the update prompt, shortcuts, ads and the device report. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * One folder per test holds both the storage root and any config file, and JUnit deletes it
     * after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void forgetConfig() {
        // Runs after every test, failing ones too, so a property set by remoteConfig cannot reach
        // a later test in the same JVM.
        System.clearProperty("remoteconfig");
    }

    /** Starts Splash as the launcher does and answers the permission request. */
    private Splash launch(boolean allow) {
        // setup() takes Splash through create, start and resume, so by now it has already started
        // the permission screen that follow picks up.
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        TedPermissionActivity ted = App.follow(splash);
        // Allow grants the storage permissions on the application before the result is delivered;
        // Deny only reports them as denied.
        App.answerPermissions(ted, allow);
        // Splash acts on the answer in posted work, so it must run before callers look at what
        // Splash started.
        App.idle();
        return splash;
    }

    /**
     * Writes the properties text to config.properties and points the property at that file;
     * newFile fails if the file already exists, so this can run only once per test.
     */
    private void remoteConfig(String properties) throws Exception {
        File file = tmp.newFile("config.properties");
        try (FileWriter out = new FileWriter(file)) {
            out.write(properties);
        }
        System.setProperty("remoteconfig", file.getPath());
    }

    private static String text(Dialog dialog, int id) {
        // Throws if the dialog has no view with that id or if that view is not a TextView.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void grantedLaunchMakesFoldersAndOpensMainWithNewestFirst() throws Exception {
        File root = App.storage(tmp.newFolder());
        File statuses = new File(root, "WhatsApp/Media/.Statuses");
        // Modification times 1000, 5000 and 3000 make new.png the newest picture, and the test
        // expects clip.mp4 to stay out of the pictures grid, leaving two entries.
        App.file(statuses, "old.jpg", 1000);
        App.file(statuses, "new.png", 5000);
        App.file(statuses, "clip.mp4", 3000);
        Splash splash = launch(true);
        MainActivity main = App.follow(splash);
        assertNotNull(main);
        // Splash finishes itself once it has opened the main screen.
        assertTrue(splash.isFinishing());
        // Launch also creates the folders for the other status locations and the MediaVault
        // folder, even though they held no files.
        for (String folder : new String[]{"WhatsApp Business/Media/.Statuses", "GBWhatsApp/Media/.Statuses", "MediaVault"}) {
            assertTrue(folder, new File(root, folder).isDirectory());
        }
        ViewPager pager = main.findViewById(R.id.business_viewpager);
        assertEquals("Images", pager.getAdapter().getPageTitle(0));
        assertEquals("Videos", pager.getAdapter().getPageTitle(1));
        // The first gridview found is the one on the Images tab, the page the pager shows on
        // start.
        GridView grid = main.findViewById(R.id.gridview);
        assertEquals(2, grid.getCount());
        assertEquals(new File(statuses, "new.png").getPath(), grid.getItemAtPosition(0));
        // The main screen also starts the notification service.
        assertEquals(NotificationService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void deniedLaunchFinishesAndOpensNothing() throws Exception {
        File root = App.storage(tmp.newFolder());
        Splash splash = launch(false);
        assertTrue(splash.isFinishing());
        // After Deny, Splash starts no further activity, and it never creates the MediaVault
        // folder.
        assertNull(App.follow(splash));
        assertFalse(new File(root, "MediaVault").exists());
    }

    @Test
    public void newerVersionAsksToUpdateAndYesOpensPlayStore() throws Exception {
        App.storage(tmp.newFolder());
        // Remote version 3.1 is above the installed 3.0 that the device report test expects, so
        // Splash shows the update prompt with the version info text in its message.
        remoteConfig("status_saver_android_version=3.1\nstatus_saver_android_version_info=Faster saving\n");
        Splash splash = launch(true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Update", text(dialog, R.id.tvDialogTitle));
        assertTrue(text(dialog, R.id.tvDialogMessage).contains("Faster saving"));
        Button yes = dialog.findViewById(R.id.btnYes);
        assertEquals("YES, SURE", yes.getText().toString());
        yes.performClick();
        Intent store = shadowOf(splash).getNextStartedActivity();
        // Yes opens the store page for the app's package and finishes Splash.
        assertEquals("market://details?id=com.statussaverteam.statussaver", store.getDataString());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void optionalUpdateNoOpensMain() throws Exception {
        App.storage(tmp.newFolder());
        remoteConfig("status_saver_android_version=3.1\nstatus_saver_android_version_info=test\n");
        Splash splash = launch(true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Unlike the previous test, the info text "test" is expected to stay out of the message.
        assertFalse(text(dialog, R.id.tvDialogMessage).contains("test"));
        dialog.findViewById(R.id.btnNo).performClick();
        // No skips the update and carries on to the main screen.
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forcefulUpdateHidesNo() throws Exception {
        App.storage(tmp.newFolder());
        // A forceful value of 1 removes the No button and relabels Yes, so the prompt cannot be
        // dismissed that way.
        remoteConfig("status_saver_android_version=3.1\nstatus_saver_android_version_forceful=1\n");
        launch(true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.btnNo).getVisibility());
        assertEquals("OK, TAKE ME TO GOOGLE PLAY", ((Button) dialog.findViewById(R.id.btnYes)).getText().toString());
    }

    /** The manifest's static shortcuts, as the launcher would send them. */
    private List<Intent> shortcuts() throws Exception {
        List<Intent> intents = new ArrayList<>();
        XmlResourceParser xml = App.app().getResources().getXml(R.xml.shortcuts);
        // Walks every parser event until the end of the document; only intent tags are parsed, in
        // document order, and all other tags are skipped.
        for (int e = xml.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
            if (e == XmlPullParser.START_TAG && "intent".equals(xml.getName())) {
                // parseIntent reads the intent's attributes and child tags from the parser's
                // current position.
                intents.add(Intent.parseIntent(App.app().getResources(), xml, Xml.asAttributeSet(xml)));
            }
        }
        return intents;
    }

    @Test
    public void shortcutsOpenMainOnTheirTab() throws Exception {
        App.storage(tmp.newFolder());
        App.grantStorage();
        List<Intent> shortcuts = shortcuts();
        // The first shortcut is expected to open tab 0 (Images) and the second tab 1 (Videos).
        assertEquals(2, shortcuts.size());
        int[] tabs = {0, 1};
        for (int i = 0; i < shortcuts.size(); i++) {
            assertEquals(ShortcutsReceiver.class.getName(), shortcuts.get(i).getComponent().getClassName());
            // The launcher delivers each shortcut to ShortcutsReceiver, which starts MainActivity
            // with the shortcut action; follow builds that activity from the same intent.
            ShortcutsReceiver receiver = Robolectric.buildActivity(ShortcutsReceiver.class, shortcuts.get(i)).setup().get();
            MainActivity main = App.follow(receiver);
            assertEquals("com.statussaverteam.statussaver.SHORTCUT", main.getIntent().getAction());
            assertEquals(tabs[i], ((ViewPager) main.findViewById(R.id.business_viewpager)).getCurrentItem());
        }
    }

    @Test
    public void shortcutWithoutPermissionOpensSplash() throws Exception {
        App.storage(tmp.newFolder());
        // Storage permission is not granted here, so the receiver sends the user to Splash and
        // finishes.
        ShortcutsReceiver receiver = Robolectric.buildActivity(ShortcutsReceiver.class, shortcuts().get(1)).setup().get();
        assertEquals(Splash.class.getName(), shadowOf(receiver).getNextStartedActivity().getComponent().getClassName());
        assertTrue(receiver.isFinishing());
    }

    @Test
    public void bannerIsAskedForUnlessPremium() throws Exception {
        App.storage(tmp.newFolder());
        MainActivity main = App.main();
        View banner = main.findViewById(R.id.adView);
        assertNotNull(banner);
        // Without premium, the banner view exists but is not visible.
        assertEquals(View.GONE, banner.getVisibility());

        new PrefsStore(main).setPremiumUser(true);
        // A new MainActivity reads the premium flag at creation, and its layout then has no banner
        // view at all.
        MainActivity premium = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(premium.findViewById(R.id.adView));
        // Clears the flag so no premium state is left in preferences after the test.
        new PrefsStore(main).setPremiumUser(false);
    }

    @Test
    public void pageChangeEndsTheSelection() throws Exception {
        File root = App.storage(tmp.newFolder());
        App.file(new File(root, "WhatsApp/Media/.Statuses"), "a.jpg", 1000);
        MainActivity main = App.main();
        GridView grid = main.findViewById(R.id.gridview);
        // Checking a cell starts the selection action mode, which ImageFragment keeps in a static
        // field.
        grid.setItemChecked(0, true);
        assertNotNull(ImageFragment.currentActionMode);
        ((ViewPager) main.findViewById(R.id.business_viewpager)).setCurrentItem(1);
        // Paging to the Videos tab ends the action mode and clears the checked cells.
        assertNull(ImageFragment.currentActionMode);
        assertEquals(0, grid.getCheckedItemCount());
    }

    @Test
    public void deviceReportHasNetworkLineOnlyWithOperator() {
        Context context = App.app();
        String report = DeviceInfo.buildReport(context);
        assertTrue(report.startsWith("Device: "));
        assertTrue(report.contains("\nOS: "));
        assertTrue(report.contains("\nAppVersion: 3.0 / App Version Code: 30\n"));
        // With no network operator name set, the report has no provider line and ends with its
        // separator line.
        assertFalse(report.contains("Network Provider"));
        assertTrue(report.endsWith("==============================\n"));
        // Once the operator name is set, the provider line appears just before the separator.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Carrier");
        assertTrue(DeviceInfo.buildReport(context).contains("\nNetwork Provider: Carrier\n=="));
    }
}
