/*
 * Setup writes three videos to the WhatsApp status folder, opens the videos tab, checks the middle
 * cell as a long press would, and taps Select all. Each test then uses one action mode item and
 * checks the files on disk. VideoFragment.actionMode is a static field read after setup, so it
 * holds the mode that the check started.
 */
package com.selletor.grids;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.widget.GridView;

import com.selletor.App;
import com.selletor.gsmarea.stock.core.MainActivity;
import com.selletor.images.VideoFragment;
import com.statussaverteam.statussaver.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/**
 * The WhatsApp videos grid saves and deletes what its adapter holds as selected, not the grid's
 * checked cells: a long press then Select all must still act on every video.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoSelectionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File root;
    private File dir;
    private GridView grid;

    @Before
    public void longPressThenSelectAll() throws Exception {
        root = App.storage(tmp.getRoot());
        dir = new File(root, "WhatsApp/Media/.Statuses");
        App.file(dir, "a.mp4", 3000);
        App.file(dir, "b.mp4", 2000);
        App.file(dir, "c.mp4", 1000);
        MainActivity main = App.main();
        grid = App.grid(main, 1);
        // Only position 1 is checked directly; the other two cells become selected only through
        // chk_unchk.
        grid.setItemChecked(1, true);
        Grids.tap(VideoFragment.actionMode, R.id.chk_unchk);
    }

    @Test
    public void saveSavesEveryVideo() {
        Grids.tap(VideoFragment.actionMode, R.id.save);
        // Saved copies go to StorySaverSST under the storage root. The list order isn't fixed, so
        // it is sorted before comparing.
        String[] saved = new File(root, "StorySaverSST").list();
        Arrays.sort(saved);
        assertArrayEquals(new String[] {"a.mp4", "b.mp4", "c.mp4"}, saved);
    }

    @Test
    public void deleteDeletesEveryVideo() {
        Grids.tap(VideoFragment.actionMode, R.id.delete);
        Grids.answer(true, false);
        // Both the folder on disk and the grid must end empty.
        assertArrayEquals(new String[0], dir.list());
        assertEquals(0, grid.getCount());
    }
}
