/*
 * Robolectric tests of the pictures grid's selection actions: save, repost and delete. Before each
 * test three pictures with modification times 3000, 2000 and 1000 are written to the statuses
 * folder, and the main screen opens with its Images grid showing a.jpg, b.jpg and c.jpg in that
 * order, newest first. Each test checks cells, taps an item of the action mode that ImageFragment
 * keeps in a static field, and then checks the files, the intents main started, the latest toast
 * and whether the selection ended. Grids.answer replies to the delete notice, its second argument
 * ticking the notice's box.
 */
package com.selletor.grids;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.GridView;

import com.selletor.App;
import com.selletor.gsmarea.stock.core.MainActivity;
import com.selletor.images.ImageFragment;
import com.statussaverteam.statussaver.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The grid actions, through the WhatsApp pictures grid the app opens on. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
    /**
     * Expected content URI prefix for files in the statuses folder; a test appends the file name.
     */
    private static final String PROVIDER = "content://com.statussaverteam.statussaver.provider/external_files/WhatsApp/Media/.Statuses/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File root;
    private File dir;
    private MainActivity main;
    private GridView grid;

    @Before
    public void openMain() throws Exception {
        // The temporary folder itself becomes the storage root.
        root = App.storage(tmp.getRoot());
        dir = new File(root, "WhatsApp/Media/.Statuses");
        App.file(dir, "a.jpg", 3000);
        App.file(dir, "b.jpg", 2000);
        App.file(dir, "c.jpg", 1000);
        main = App.main();
        grid = App.grid(main, 0);
    }

    @Test
    public void saveCopiesTheCheckedFiles() throws Exception {
        // Cells 0 and 2 are a.jpg and c.jpg, given the newest-first order.
        grid.setItemChecked(0, true);
        grid.setItemChecked(2, true);
        Grids.tap(ImageFragment.currentActionMode, R.id.save);
        // Saved copies go to StorySaverSST under the storage root, keep their names and bytes, and
        // saving ends the selection.
        File saved = new File(root, "StorySaverSST");
        String[] names = saved.list();
        Arrays.sort(names);
        assertArrayEquals(new String[] {"a.jpg", "c.jpg"}, names);
        assertArrayEquals(Files.readAllBytes(new File(dir, "c.jpg").toPath()), Files.readAllBytes(new File(saved, "c.jpg").toPath()));
        assertEquals("Done! :)", ShadowToast.getTextOfLatestToast());
        assertNull(ImageFragment.currentActionMode);
    }

    @Test
    public void repostSharesOneOrSeveralThroughAChooser() {
        // One checked cell shares b.jpg with ACTION_SEND; checking cell 0 as well makes two, which
        // switches the share to ACTION_SEND_MULTIPLE.
        grid.setItemChecked(1, true);
        Grids.tap(ImageFragment.currentActionMode, R.id.repost);
        Intent send = shared();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse(PROVIDER + "b.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM));

        grid.setItemChecked(0, true);
        Grids.tap(ImageFragment.currentActionMode, R.id.repost);
        send = shared();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertTrue(uris.containsAll(Arrays.asList(Uri.parse(PROVIDER + "a.jpg"), Uri.parse(PROVIDER + "b.jpg"))));
        // Ends the selection the repost left open.
        ImageFragment.currentActionMode.finish();
    }

    @Test
    public void repostBeforeAndroid7SharesPictures() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to Android 6 only while the repost runs and is restored in finally, so
        // later tests see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            grid.setItemChecked(1, true);
            Grids.tap(ImageFragment.currentActionMode, R.id.repost);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Intent send = shared();
        assertEquals("image/*", send.getType());
        assertEquals(Uri.parse("file://" + new File(dir, "b.jpg").getAbsolutePath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
        ImageFragment.currentActionMode.finish();
    }

    @Test
    public void deleteNopeDeletesNothing() {
        grid.setItemChecked(0, true);
        Grids.tap(ImageFragment.currentActionMode, R.id.delete);
        // Nope keeps the file and the grid's three entries, yet still clears the checks and ends
        // the selection.
        Grids.answer(false, false);
        assertTrue(new File(dir, "a.jpg").exists());
        assertEquals(3, grid.getCount());
        assertEquals(0, grid.getCheckedItemCount());
        assertNull(ImageFragment.currentActionMode);
    }

    @Test
    public void deleteYesDeletesAndTheTickedBoxStopsTheNotice() throws Exception {
        // Time 500 makes late.jpg the oldest file, so it sits at the end of the grid.
        App.file(dir, "late.jpg", 500);
        grid.setItemChecked(0, true);
        Grids.tap(ImageFragment.currentActionMode, R.id.delete);
        Grids.answer(true, false);
        assertFalse(new File(dir, "a.jpg").exists());
        // After a Yes delete the grid holds the remaining files, still newest first.
        assertEquals(Arrays.asList(new File(dir, "b.jpg"), new File(dir, "c.jpg"), new File(dir, "late.jpg")), Grids.files(grid));
        assertEquals("Done! :)", ShadowToast.getTextOfLatestToast());

        // With a.jpg gone, cell 0 is now b.jpg.
        grid.setItemChecked(0, true);
        Grids.tap(ImageFragment.currentActionMode, R.id.delete);
        assertNotNull("asks again while the box was left unticked", Grids.notice());
        // This Yes ticks the box, so later deletes skip the notice.
        Grids.answer(true, true);
        assertFalse(new File(dir, "b.jpg").exists());

        // Cell 0 is now c.jpg, which is deleted straight away with no notice shown.
        grid.setItemChecked(0, true);
        Grids.tap(ImageFragment.currentActionMode, R.id.delete);
        assertNull(Grids.notice());
        assertFalse(new File(dir, "c.jpg").exists());
        assertEquals(Arrays.asList(new File(dir, "late.jpg")), Grids.files(grid));
    }

    /** The share intent the last started chooser wraps. */
    private Intent shared() {
        // Each read takes the next start off main's queue, so consecutive calls return successive
        // starts.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
