/*
 * Opens the GB WhatsApp screen from MainActivity's menu and checks its tabs, the missing-app
 * snackbar, the banner ad, the newest-file time it stores in shared preferences, and how swiping
 * and the home item end a selection and close the screen. Setup writes two pictures and a video
 * with numbers of 1, 3 and 2 million, which makes b.mp4 the newest. The "rads" purchase, which
 * takes the banner away, is cleared after each test.
 */
package com.selletor.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.selletor.App;
import com.selletor.gsmarea.stock.GBActivity;
import com.selletor.statusimages.StatusImagesFragment;
import com.selletor.statusimages.VideoListFragment;
import com.statussaverteam.statussaver.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** GB WhatsApp's statuses, opened from MainActivity's menu. */
@RunWith(RobolectricTestRunner.class)
public class GbScreenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File statuses;

    @Before
    public void phone() throws Exception {
        statuses = new File(App.storage(tmp.getRoot()), "GBWhatsApp/Media/.Statuses");
        App.file(statuses, "a.jpg", 1_000_000);
        App.file(statuses, "b.mp4", 3_000_000);
        App.file(statuses, "c.png", 2_000_000);
    }

    @After
    public void unpay() {
        BillingProcessor.setPurchasedForTest("rads", false);
    }

    /**
     * Reads the long under key gbLatestFile in the preferences file of the same name; -1 means the
     * screen stored nothing.
     */
    private static long storedTime(GBActivity gb) {
        return gb.getSharedPreferences("gbLatestFile", Context.MODE_PRIVATE).getLong("gbLatestFile", -1);
    }

    @Test
    public void menuOpensGbStatuses() {
        GBActivity gb = Screens.pick(App.main(), R.id.gb_statuses);
        assertEquals("Images:statusimages.StatusImagesFragment:2 Videos:statusimages.VideoListFragment:1", Screens.tabs(gb));
        assertEquals("G.B App not Installed!", Screens.snackbar(gb));
        // 3_000_000 is the number of b.mp4, the largest of the three, so the screen stores the
        // newest file's time.
        assertEquals(3_000_000, storedTime(gb));
        AdView ad = gb.findViewById(R.id.adView);
        // Unpurchased, the banner sits directly inside the layout with id relativeLayout.
        assertSame(gb.findViewById(R.id.relativeLayout), ad.getParent());
        // Asked for an ad: the app's listener is on the banner and hides it when no ad comes.
        ad.setVisibility(View.VISIBLE);
        ad.loadAd(new AdRequest.Builder().build());
        App.idle();
        assertEquals(View.GONE, ad.getVisibility());
    }

    @Test
    public void installedGbAndPurchasedRadsLeaveNoSnackbarAndNoBanner() {
        // With com.gbwhatsapp installed there is no snackbar. With rads purchased there is no
        // adView in the layout at all, while the pager is still there.
        App.install("com.gbwhatsapp");
        BillingProcessor.setPurchasedForTest("rads", true);
        GBActivity gb = Screens.pick(App.main(), R.id.gb_statuses);
        assertNull(Screens.snackbar(gb));
        assertNull(gb.findViewById(R.id.adView));
        assertNotNull(gb.findViewById(R.id.business_viewpager));
    }

    @Test
    public void pauseStoresTheNewestTimeAgain() throws Exception {
        GBActivity gb = Screens.pick(App.main(), R.id.gb_statuses);
        // d.jpg gets a larger number after the screen has opened, so 4_000_000 can be stored only
        // if pausing scans the folder again.
        App.file(statuses, "d.jpg", 4_000_000);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(gb);
        assertEquals(4_000_000, storedTime(gb));
    }

    @Test
    public void swipeEndsSelectionInEitherTabAndHomeCloses() {
        GBActivity gb = Screens.pick(App.main(), R.id.gb_statuses);
        // Checking a cell directly starts that fragment's action mode, kept in its static field.
        App.grid(gb, 0).setItemChecked(0, true);
        assertNotNull(StatusImagesFragment.actionMode);
        // A drag from x 300 to 200, toward the next tab; the later drag from 100 to 200 goes the
        // other way. Either direction must end the mode and clear the checks.
        swipe(gb, 300, 200);
        assertNull(StatusImagesFragment.actionMode);
        assertEquals(0, App.grid(gb, 0).getCheckedItemCount());

        App.grid(gb, 1).setItemChecked(0, true);
        assertNotNull(VideoListFragment.actionMode);
        swipe(gb, 100, 200);
        assertNull(VideoListFragment.actionMode);

        // The action bar's home item finishes the screen.
        shadowOf(gb).clickMenuItem(android.R.id.home);
        assertTrue(gb.isFinishing());
    }

    /** A finger dragged sideways across the tabs' pager, not lifted. */
    private static void swipe(GBActivity gb, float from, float to) {
        // No ACTION_UP is sent, so what is checked is the effect of the drag itself, not a
        // finished page change; the events share one down time and are 10 ms apart.
        View pager = gb.findViewById(R.id.business_viewpager);
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (from + to) / 2, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, to, 100, 0));
        App.idle();
    }
}
