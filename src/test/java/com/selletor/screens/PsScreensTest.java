/*
 * Opens the Parallel Space and Parallel Space Lite screens once ps_statuses is purchased.
 * openBehindLock first shows that the item leads to the check's note while unpaid, then sets the
 * flag and picks the item again. Setup gives each folder its own mix, so the tab counts show which
 * folder a screen reads: 2 pictures and 1 video from parallel_intl, and 2 videos from
 * parallel_lite. The flag is cleared after each test.
 */
package com.selletor.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.selletor.App;
import com.selletor.gsmarea.stock.PsActivity;
import com.selletor.gsmarea.stock.PsLiteActivity;
import com.selletor.gsmarea.stock.core.MainActivity;
import com.statussaverteam.statussaver.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Parallel Space (Lite) statuses, opened from the menu once "ps_statuses" is purchased. */
@RunWith(RobolectricTestRunner.class)
public class PsScreensTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity main;

    @Before
    public void phone() throws Exception {
        File root = App.storage(tmp.getRoot());
        File intl = new File(root, "parallel_intl/0/WhatsApp/Media/.Statuses");
        App.file(intl, "a.jpg", 1_000_000);
        App.file(intl, "b.png", 2_000_000);
        App.file(intl, "c.mp4", 3_000_000);
        File lite = new File(root, "parallel_lite/0/WhatsApp/Media/.Statuses");
        App.file(lite, "d.jpg", 1_000_000);
        App.file(lite, "e.mp4", 2_000_000);
        App.file(lite, "f.3gp", 3_000_000);
        main = App.main();
    }

    @After
    public void unpay() {
        BillingProcessor.setPurchasedForTest("ps_statuses", false);
    }

    /** Unpaid, the item opens the check's note; once purchased, the screen. */
    private <T extends PsActivity> T openBehindLock(int item) {
        assertNull(Screens.pick(main, item));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        BillingProcessor.setPurchasedForTest("ps_statuses", true);
        // The bounded type lets a test take PsActivity or PsLiteActivity without a cast; if the
        // screen is of another class, the assignment fails with ClassCastException.
        return Screens.pick(main, item);
    }

    @Test
    public void purchasedPsOpensParallelSpaceStatuses() {
        PsActivity ps = openBehindLock(R.id.ps_statuses);
        // The exact class is compared because PsLiteActivity extends PsActivity and would also
        // pass as a PsActivity.
        assertEquals(PsActivity.class, ps.getClass());
        assertEquals("Images:statusviewer.StatusImageFragment:2 Videos:statusviewer.VideoListFragment:1", Screens.tabs(ps));
    }

    @Test
    public void purchasedPsLiteOpensLiteVideos() {
        PsLiteActivity lite = openBehindLock(R.id.ps_lite_statuses);
        // Lite has only a videos tab, listing e.mp4 and f.3gp and leaving out d.jpg.
        assertEquals("Videos:statusviewer2.VideoFragment:2", Screens.tabs(lite));
    }
}
