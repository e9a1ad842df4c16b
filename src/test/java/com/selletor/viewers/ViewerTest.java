/*
 * Opens MainActivity over a status folder holding a.jpg (time 3000), b.png (2000) and c.mp4
 * (1000), taps cells in the grids of its ViewPager, and follows the activity that opens,
 * ImageViewer for the picture tab 0 or VideoPlayer for the video tab 1. The picture grid lists
 * newest first, so position 0 is a.jpg and position 1 is b.png. Tests use the viewer's floating
 * menu and check files on disk, toasts, chooser intents, confirm dialogs and the results passed
 * back to MainActivity.
 */
package com.selletor.viewers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.VideoView;

import com.selletor.App;
import com.selletor.floatingmenu.FloatingActionMenu;
import com.selletor.gsmarea.stock.core.MainActivity;
import com.selletor.gsmarea.viewers.ImageViewer;
import com.selletor.gsmarea.viewers.VideoPlayer;
import com.selletor.zoomview.ZoomableImageView;
import com.statussaverteam.statussaver.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The picture viewer and the video player, opened from MainActivity's grids. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File root;
    private File statuses;
    private ActivityController<MainActivity> mainScreen;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        root = App.storage(tmp.getRoot());
        App.grantStorage();
        statuses = new File(root, "WhatsApp/Media/.Statuses");
        App.file(statuses, "a.jpg", 3000);
        App.file(statuses, "b.png", 2000);
        App.file(statuses, "c.mp4", 1000);
        // setup() runs create, start and resume; the controller is kept so
        // deleteRemovesFileAndPageAndTheGridRelists can pause and resume the main screen.
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainScreen.get();
        // Lets posted work finish so the grids are filled before any test taps them.
        App.idle();
    }

    /** Taps the cell of the tab's grid and starts what it opened. */
    private <T extends Activity> T tap(int tab, int position) {
        ViewPager pager = main.findViewById(R.id.business_viewpager);
        pager.setCurrentItem(tab);
        // Runs posted layout work so the chosen tab's page exists before it is looked up by the
        // tab index.
        App.idle();
        GridView grid = (GridView) pager.getChildAt(tab).findViewById(R.id.gridview);
        // Clicks the child view at the position, with item id 0, as a real tap on the cell would.
        grid.performItemClick(grid.getChildAt(position), position, 0);
        return App.follow(main);
    }

    private ImageViewer openViewer() {
        // Position 1 of the picture tab opens the viewer on b.png.
        ImageViewer viewer = tap(0, 1);
        ((FloatingActionMenu) viewer.findViewById(R.id.menu)).open(true);
        return viewer;
    }

    private static Intent chosen(Activity activity) {
        // The next started activity must be a chooser; the intent it wraps is what the tests
        // check.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void viewerShowsTappedPictureAndPages() {
        ImageViewer viewer = tap(0, 1);
        ViewPager pager = viewer.findViewById(R.id.pager);
        // The pager starts on the tapped index and has only the two pictures; the video is not
        // paged.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(new File(statuses, "b.png"), viewer.getCurrentImageFile());
        pager.setCurrentItem(0);
        assertEquals(new File(statuses, "a.jpg"), viewer.getCurrentImageFile());
    }

    @Test
    public void doubleTapZooms() {
        ImageViewer viewer = tap(0, 0);
        App.idle();
        ViewPager pager = viewer.findViewById(R.id.pager);
        ZoomableImageView image = (ZoomableImageView) pager.getChildAt(0);
        // The picture may load later, so this waits until it is set before reading the matrix.
        App.idleUntil(() -> image.getDrawable() != null);
        // Copied, so the later comparison is against the matrix as it was before the taps.
        Matrix before = new Matrix(image.getImageMatrix());
        long t = SystemClock.uptimeMillis();
        // Two down and up pairs at the same point, 100 ms apart with each up 20 ms after its down,
        // form one double tap.
        for (long at : new long[]{t, t + 100}) {
            image.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 100, 100, 0));
            image.dispatchTouchEvent(MotionEvent.obtain(at, at + 20, MotionEvent.ACTION_UP, 100, 100, 0));
        }
        assertNotEquals(before, image.getImageMatrix());
    }

    @Test
    public void menuOpensAndClosesWithWords() {
        ImageViewer viewer = tap(0, 0);
        FloatingActionMenu menu = viewer.findViewById(R.id.menu);
        Button save = viewer.findViewById(R.id.save);
        assertEquals(View.GONE, save.getVisibility());
        // The toggle button is the menu's last child.
        Button toggle = (Button) menu.getChildAt(menu.getChildCount() - 1);
        toggle.performClick();
        assertEquals(View.VISIBLE, save.getVisibility());
        // Ids and labels are paired by index, so both arrays must stay the same length and order.
        int[] ids = {R.id.save, R.id.wall, R.id.rep, R.id.dlt, R.id.share};
        String[] words = {"Save", "Set as", "Repost", "Delete", "Share"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(words[i], ((Button) viewer.findViewById(ids[i])).getText().toString());
        }
        toggle.performClick();
        assertFalse(menu.isOpened());
    }

    @Test
    public void saveCopiesShownPicture() {
        ImageViewer viewer = openViewer();
        viewer.findViewById(R.id.save).performClick();
        // The shown picture, b.png, is copied into StorySaverSST under the storage root.
        assertTrue(new File(root, "StorySaverSST/b.png").isFile());
        assertEquals("Image Saved to Gallery :)", ShadowToast.getTextOfLatestToast());
        // Saving also closes the menu.
        assertFalse(((FloatingActionMenu) viewer.findViewById(R.id.menu)).isOpened());
    }

    @Test
    public void setAsAndShareSendTheContentUri() {
        ImageViewer viewer = openViewer();
        // The provider authority, then external_files, then the file's path relative to the
        // storage root.
        String uri = "content://com.statussaverteam.statussaver.provider/external_files/WhatsApp/Media/.Statuses/b.png";
        viewer.findViewById(R.id.wall).performClick();
        Intent setAs = chosen(viewer);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        assertEquals(uri, setAs.getDataString());
        // Without the read grant, the receiving app could not open the content uri.
        assertTrue((setAs.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        viewer.findViewById(R.id.share).performClick();
        Intent share = chosen(viewer);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void repostGoesToWhatsAppOrToastsWhenMissing() {
        // Makes starting an intent that no activity resolves throw ActivityNotFoundException, so
        // the first repost, with no WhatsApp installed, ends in the toast.
        shadowOf(App.app()).checkActivities(true);
        ImageViewer viewer = openViewer();
        viewer.findViewById(R.id.rep).performClick();
        assertEquals("WhatsApp Not Found on this Phone :(", ShadowToast.getTextOfLatestToast());

        // Registers a WhatsApp activity that accepts ACTION_SEND for images, so the second repost
        // resolves.
        ComponentName whatsApp = new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker");
        shadowOf(App.app().getPackageManager()).addActivityIfNotPresent(whatsApp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // The checked exception cannot happen for this fixed type; wrapping it keeps the test
            // method free of a throws clause.
            throw new AssertionError(e);
        }
        shadowOf(App.app().getPackageManager()).addIntentFilterForActivity(whatsApp, filter);
        viewer.findViewById(R.id.rep).performClick();
        Intent sent = shadowOf(viewer).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
    }

    @Test
    public void deleteRemovesFileAndPageAndTheGridRelists() {
        ImageViewer viewer = openViewer();
        viewer.findViewById(R.id.dlt).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button confirms the delete.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertFalse(new File(statuses, "b.png").exists());
        // The deleted picture's page is gone, leaving one.
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.pager)).getAdapter().getCount());

        // The intent MainActivity used to open the viewer for a result, needed to hand the result
        // back to it.
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        // Pause, result, then resume, in the order the system would deliver a result to the screen
        // below.
        mainScreen.pause();
        viewer.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        shadowOf(main).receiveResult(opened, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        mainScreen.resume();
        App.idle();
        // The first grid found is the picture tab's; after the result it lists only a.jpg.
        assertEquals(1, ((GridView) main.findViewById(R.id.gridview)).getCount());
    }

    @Test
    public void deletingTheLastPictureClosesTheViewerWithItsResult() {
        ImageViewer viewer = openViewer();
        for (int i = 0; i < 2; i++) {
            ((FloatingActionMenu) viewer.findViewById(R.id.menu)).open(true);
            viewer.findViewById(R.id.dlt).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            App.idle();
        }
        // Both pictures are deleted and only the video is left.
        assertArrayEquals(new String[] {"c.mp4"}, statuses.list());
        // With no picture left, the viewer finishes itself and still reports RESULT_OK.
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
    }

    @Test
    public void nopeKeepsFileAndBackGivesNoResult() {
        ImageViewer viewer = openViewer();
        viewer.findViewById(R.id.dlt).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        App.idle();
        assertTrue(new File(statuses, "b.png").exists());
        assertEquals(2, ((ViewPager) viewer.findViewById(R.id.pager)).getAdapter().getCount());
        viewer.onBackPressed();
        // Going back without deleting anything gives RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(viewer).getResultCode());
    }

    @Test
    public void deleteSettingHidesDeleteButton() {
        // With deleteFab false the delete button stays hidden even with the menu open, while save
        // is still shown.
        PreferenceManager.getDefaultSharedPreferences(App.app()).edit().putBoolean("deleteFab", false).commit();
        ImageViewer viewer = openViewer();
        assertEquals(View.GONE, viewer.findViewById(R.id.dlt).getVisibility());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.save).getVisibility());
    }

    @Test
    public void tappedVideoPlays() {
        // Tab 1 lists only videos, so position 0 is c.mp4.
        VideoPlayer player = tap(1, 0);
        assertEquals(new File(statuses, "c.mp4").getPath(), shadowOf(findVideo(player)).getVideoPath());
        assertTrue(findVideo(player).isPlaying());
    }

    private static VideoView findVideo(Activity activity) {
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        // The VideoView is taken as the first child of the activity's content view.
        return (VideoView) content.getChildAt(0);
    }
}
