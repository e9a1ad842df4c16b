/*
 * Drives the check that the Parallel Space menu items run while ps_statuses is unpurchased.
 * Screens.pick opens no activity; a note offers Run Test; a checking dialog then stays up for
 * between 3 and 3.5 seconds of main-looper time; and a result dialog follows. check walks that
 * sequence and returns the result; assertFailed expects the not-found layout with the positive
 * button hidden, then closes it with the negative button. In these tests the check passes with an
 * app and its own folder, and fails when either is missing, when the folder belongs to the other
 * app, or when a file stands where the folder should be.
 */
package com.selletor.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selletor.App;
import com.selletor.gsmarea.stock.core.MainActivity;
import com.statussaverteam.statussaver.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

/** The Parallel Space check, from the menu's Parallel Space items while unpaid. */
@RunWith(RobolectricTestRunner.class)
public class ParallelSpaceCheckTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File root;
    private MainActivity main;

    @Before
    public void phone() {
        root = App.storage(tmp.getRoot());
        main = App.main();
    }

    /** Picks the menu item, presses "Run Test" on the note and waits 3.5 s: the dialog then shown. */
    static AlertDialog check(MainActivity main, int item) {
        // Unpaid, no activity starts, so Screens.pick returns null.
        assertNull(Screens.pick(main, item));
        AlertDialog note = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) note.findViewById(android.R.id.message)).getText().toString()
                .startsWith("We need to Run some Tests"));
        assertEquals("Run Test", note.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the click's work open the checking dialog before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog checking = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(note.isShowing());
        assertTrue(Screens.texts(checking).contains(layoutText(main, R.layout.ps_check)));
        // The checking dialog must still show at 3000 ms and be gone by 3500 ms of looper time, so
        // the result appears inside that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue("still checking at 3 s", checking.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(checking.isShowing());
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(result.isShowing());
        return result;
    }

    /**
     * Inflating the layout alone gives the text a dialog must contain, so dialogs are compared by
     * their text instead of by view ids.
     */
    static String layoutText(MainActivity main, int layout) {
        return App.texts(LayoutInflater.from(main).inflate(layout, null));
    }

    private void assertFailed(String why, int item) {
        AlertDialog result = check(main, item);
        assertTrue(why, Screens.texts(result).contains(layoutText(main, R.layout.ps_not_found)));
        // A failed check hides the positive button and leaves only the negative button to close
        // the dialog.
        assertEquals(why, View.GONE, result.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        result.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        App.idle();
        assertFalse(why, result.isShowing());
    }

    @Test
    public void passedCheckOffersPsStatusesForPurchase() {
        new File(root, "parallel_intl/0/WhatsApp/Media/.Statuses").mkdirs();
        App.install("com.lbe.parallel.intl");
        AlertDialog buy = check(main, R.id.ps_statuses);
        assertTrue(Screens.texts(buy).contains(layoutText(main, R.layout.buy_ps)));
        assertEquals("Cancel", buy.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Purchase", buy.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        buy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertFalse(buy.isShowing());
        // Nothing is bought in the billing stand-in: the item still leads to the check.
        assertNull(Screens.pick(main, R.id.ps_statuses));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void checkFailsUnlessAnAppAndItsOwnFolderAreThere() throws Exception {
        assertFailed("neither app nor folder", R.id.ps_statuses);
        new File(root, "parallel_intl/0/WhatsApp/Media/.Statuses").mkdirs();
        assertFailed("Parallel Space folder without the app", R.id.ps_statuses);
        App.install("com.parallel.space.lite");
        // The Lite app with only the Parallel Space folder, picked through the Lite item: the
        // folder must belong to the app that is installed.
        assertFailed("Parallel Space folder with the Lite app", R.id.ps_lite_statuses);
        // A plain file named .Statuses where the Lite folder should be: the check needs a
        // directory there, not just something that exists.
        App.file(new File(root, "parallel_lite/0/WhatsApp/Media"), ".Statuses", 1000);
        assertFailed("Lite app with a file in place of its folder", R.id.ps_lite_statuses);
    }

    @Test
    public void liteAppWithItsFolderPassesTheCheck() {
        new File(root, "parallel_lite/0/WhatsApp/Media/.Statuses").mkdirs();
        App.install("com.parallel.space.lite");
        AlertDialog buy = check(main, R.id.ps_lite_statuses);
        assertTrue(Screens.texts(buy).contains(layoutText(main, R.layout.buy_ps)));
        buy.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        App.idle();
        assertFalse(buy.isShowing());
    }
}
