/*
 * Opens each status screen under Robolectric and runs the same checks on each of its grids through
 * check. check compares the grid's listing with an expected order, drives the action mode's Select
 * all and delete items, then reloads the tab. Setup writes the same seven files into every one of
 * the five status folders, so each grid has to pick its own folder and its own file type to match.
 * The action mode is read through a Supplier because each fragment class keeps it in its own
 * static field, which changes as modes start and end. The Business purchase flag is set in one
 * test and reset after every test.
 */
package com.selletor.grids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.widget.GridView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.selletor.App;
import com.selletor.adapter.TabPagerAdapter;
import com.selletor.business.video.BusinessMediaFragment;
import com.selletor.business.video.BusinessVideoFragment;
import com.selletor.gsmarea.stock.BusinessActivity;
import com.selletor.gsmarea.stock.GBActivity;
import com.selletor.gsmarea.stock.PsActivity;
import com.selletor.gsmarea.stock.PsLiteActivity;
import com.selletor.gsmarea.stock.core.MainActivity;
import com.selletor.images.ImageFragment;
import com.selletor.statusimages.StatusImagesFragment;
import com.selletor.statusviewer.StatusImageFragment;
import com.statussaverteam.statussaver.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.function.Supplier;

/**
 * Each of the nine grids, on its own screen: it lists only its own folder's pictures or videos,
 * newest first, as thumbnails; Select all after a long press checks and marks every cell, and
 * again unchecks them all; Yes on the delete notice deletes its oldest file and lists the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class EveryGridTest {
    /**
     * One folder per screen under the storage root; each holds its statuses in Media/.Statuses,
     * and each test passes check the entry for its own screen.
     */
    private static final String[] FOLDERS = {"WhatsApp", "GBWhatsApp", "WhatsApp Business",
            "parallel_intl/0/WhatsApp", "parallel_lite/0/WhatsApp"};
    /** Newest first; made in another order, with other names, and beside a text file. */
    private static final String[] PICTURES = {"b.gif", "c.jpg", "a.png"};
    /**
     * Same newest-first rule for videos: e.3gp (3000), then f.mp4 (2000), then d.mkv (1000).
     */
    private static final String[] VIDEOS = {"e.3gp", "f.mp4", "d.mkv"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Storage root given by App.storage for the temporary folder; check rebuilds each expected
     * path from it.
     */
    private File root;

    @Before
    public void statuses() throws Exception {
        root = App.storage(tmp.getRoot());
        App.grantStorage();
        for (String folder : FOLDERS) {
            File dir = new File(root, folder + "/Media/.Statuses");
            // The number passed to App.file sets the order the grids must show, largest first.
            // g.txt has the largest number, so a grid that listed any file type would show it
            // first and fail the comparison.
            App.file(dir, "c.jpg", 2000);
            App.file(dir, "f.mp4", 2000);
            App.file(dir, "b.gif", 3000);
            App.file(dir, "e.3gp", 3000);
            App.file(dir, "a.png", 1000);
            App.file(dir, "d.mkv", 1000);
            App.file(dir, "g.txt", 4000);
        }
    }

    @After
    public void lock() {
        // Reset so that a later test starts unpurchased, whatever this one set.
        BillingProcessor.setPurchasedForTest("business_statuses", false);
    }

    @Test
    public void whatsApp() throws Exception {
        Activity screen = open(MainActivity.class);
        check(screen, 0, FOLDERS[0], PICTURES, () -> ImageFragment.currentActionMode);
        check(screen, 1, FOLDERS[0], VIDEOS, () -> com.selletor.images.VideoFragment.actionMode);
    }

    @Test
    public void gbWhatsApp() throws Exception {
        Activity screen = open(GBActivity.class);
        check(screen, 0, FOLDERS[1], PICTURES, () -> StatusImagesFragment.actionMode);
        check(screen, 1, FOLDERS[1], VIDEOS, () -> com.selletor.statusimages.VideoListFragment.actionMode);
    }

    @Test
    public void business() throws Exception {
        // BusinessActivity needs this purchase; unpaid, it shows a toast and finishes, which would
        // leave no grid to check.
        BillingProcessor.setPurchasedForTest("business_statuses", true);
        Activity screen = open(BusinessActivity.class);
        check(screen, 0, FOLDERS[2], PICTURES, () -> BusinessMediaFragment.actionMode);
        check(screen, 1, FOLDERS[2], VIDEOS, () -> BusinessVideoFragment.actionMode);
    }

    @Test
    public void parallelSpace() throws Exception {
        Activity screen = open(PsActivity.class);
        check(screen, 0, FOLDERS[3], PICTURES, () -> StatusImageFragment.actionMode);
        check(screen, 1, FOLDERS[3], VIDEOS, () -> com.selletor.statusviewer.VideoListFragment.actionMode);
    }

    @Test
    public void parallelSpaceLite() throws Exception {
        Activity screen = open(PsLiteActivity.class);
        // A single tab: the Lite screen shows only videos, at tab 0.
        check(screen, 0, FOLDERS[4], VIDEOS, () -> com.selletor.statusviewer2.VideoFragment.actionMode);
    }

    private static Activity open(Class<? extends Activity> screen) {
        // setup() takes the activity through create, start and resume; App.idle then runs the
        // queued work so the grids have their first listing before check reads them.
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        App.idle();
        return activity;
    }

    /**
     * tab picks the grid through App.grid, names gives the expected listing newest first, and mode
     * is called anew at each step to get the fragment's current action mode.
     */
    private void check(Activity screen, int tab, String folder, String[] names, Supplier<ActionMode> mode) throws Exception {
        File dir = new File(root, folder + "/Media/.Statuses");
        GridView grid = App.grid(screen, tab);
        File[] listed = new File[names.length];
        for (int i = 0; i < names.length; i++) {
            listed[i] = new File(dir, names[i]);
        }
        // Grid items are path strings; Grids.files turns them into Files so the whole ordered list
        // is compared at once.
        assertEquals(Arrays.asList(listed), Grids.files(grid));
        // Thumbnails appear only after more work is run, so this waits until App.thumbnailsShown
        // holds instead of checking once.
        assertTrue(App.idleUntil(() -> App.thumbnailsShown(grid)));

        grid.setItemChecked(0, true); // a long press
        // With one cell checked, the first chk_unchk checks them all: 3 of 3, both in the grid's
        // checked count and in the visible marks.
        Grids.tap(mode.get(), R.id.chk_unchk);
        assertEquals(names.length, grid.getCheckedItemCount());
        assertEquals(names.length, Grids.marked(grid));
        // A second tap unchecks every cell; with nothing checked the mode ends, so the supplier
        // then gives null.
        Grids.tap(mode.get(), R.id.chk_unchk);
        assertEquals(0, grid.getCheckedItemCount());
        assertEquals(0, Grids.marked(grid));
        assertNull(mode.get());

        // The last cell: ending the mode unchecks it after the adapter has lost it.
        grid.setItemChecked(2, true);
        // Deletes the cell at position 2, the oldest file (a.png or d.mkv), and answers Yes
        // without ticking the notice's box.
        Grids.tap(mode.get(), R.id.delete);
        Grids.answer(true, false);
        assertFalse(listed[2].exists());
        assertEquals(Arrays.asList(listed[0], listed[1]), Grids.files(grid));

        // A reload, as on return from the viewer, lists on a worker thread; the grid's adapter
        // takes the listing only on the main thread.
        ViewPager pager = screen.findViewById(R.id.business_viewpager);
        ((TabPagerAdapter) pager.getAdapter()).getItem(tab).onActivityResult(101, Activity.RESULT_OK, null);
        // The sleep gives the worker time to list without running the main looper. The count is 0
        // at this point, so the adapter is empty until App.idle runs the main thread's work.
        Thread.sleep(300);
        assertEquals(0, grid.getAdapter().getCount());
        App.idle();
        // Only the two remaining files come back, so the reload reads the folder again rather than
        // keeping the deleted entry.
        assertEquals(Arrays.asList(listed[0], listed[1]), Grids.files(grid));
    }
}
