/*
 * Opens the WhatsApp Business screen from MainActivity's menu through Screens.pick, with and
 * without the business_statuses purchase and with and without the Business app installed. Setup
 * writes two pictures and one video, which the tab summary must count as 2 and 1. The purchase
 * flag is cleared after every test, so each test that needs it sets it itself.
 */
package com.selletor.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.selletor.App;
import com.selletor.gsmarea.stock.BusinessActivity;
import com.statussaverteam.statussaver.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** WhatsApp Business statuses, behind the "business_statuses" purchase. */
@RunWith(RobolectricTestRunner.class)
public class BusinessScreenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void phone() throws Exception {
        File statuses = new File(App.storage(tmp.getRoot()), "WhatsApp Business/Media/.Statuses");
        // a.jpg and b.gif count as images and c.mkv as a video, which gives the 2 and 1 in the tab
        // summary.
        App.file(statuses, "a.jpg", 1_000_000);
        App.file(statuses, "b.gif", 2_000_000);
        App.file(statuses, "c.mkv", 3_000_000);
    }

    @After
    public void unpay() {
        BillingProcessor.setPurchasedForTest("business_statuses", false);
    }

    @Test
    public void unpaidBusinessAsksToUnlockAndCloses() {
        // Unpaid, the activity still starts, but it shows the toast and is already finishing.
        BusinessActivity business = Screens.pick(App.main(), R.id.business_statuses);
        assertEquals("Please 'Unlock' Business Statuses by Purchasing!", ShadowToast.getTextOfLatestToast());
        assertTrue(business.isFinishing());
    }

    @Test
    public void purchasedBusinessShowsItsStatusesAndTheMissingApp() {
        BillingProcessor.setPurchasedForTest("business_statuses", true);
        BusinessActivity business = Screens.pick(App.main(), R.id.business_statuses);
        assertFalse(business.isFinishing());
        // Screens.tabs gives each tab's title, fragment class and item count, with the tabs
        // separated by a space.
        assertEquals("Images:business.video.BusinessMediaFragment:2 Videos:business.video.BusinessVideoFragment:1",
                Screens.tabs(business));
        assertEquals("Business App not Installed!", Screens.snackbar(business));
    }

    @Test
    public void installedBusinessAppLeavesNoSnackbar() {
        BillingProcessor.setPurchasedForTest("business_statuses", true);
        // With com.whatsapp.w4b reported as installed, no missing-app snackbar is shown, so
        // Screens.snackbar returns null.
        App.install("com.whatsapp.w4b");
        BusinessActivity business = Screens.pick(App.main(), R.id.business_statuses);
        assertFalse(business.isFinishing());
        assertNull(Screens.snackbar(business));
    }
}
