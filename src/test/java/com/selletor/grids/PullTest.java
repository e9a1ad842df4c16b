/*
 * Checks pull to refresh on the WhatsApp pictures grid. The folder is changed after the grid's
 * first listing, then Grids.pull drags the list down and the grid must show the folder's new
 * contents. The class runs with native graphics, and real view animations and draw traversals are
 * switched on around each test, because the refresh starts only when the spinner's animation ends.
 */
package com.selletor.grids;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;

import com.selletor.App;
import com.selletor.gsmarea.stock.core.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.util.Arrays;

/** Pull to refresh lists the folder again, through the WhatsApp pictures grid. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PullTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void realAnimations() {
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);
    }

    @After
    public void shadowAnimations() {
        // Switched back off in reverse order, so that later tests keep Robolectric's usual
        // shadowed views.
        ShadowView.setUseRealDrawTraversals(false);
        ShadowView.setUseRealViewAnimations(false);
    }

    @Test
    public void pullListsTheFolderAgain() throws Exception {
        File dir = new File(App.storage(tmp.getRoot()), "WhatsApp/Media/.Statuses");
        App.file(dir, "a.jpg", 3000);
        App.file(dir, "b.jpg", 2000);
        MainActivity main = App.main();
        GridView grid = App.grid(main, 0);
        // new.png, with the largest number, is added and b.jpg removed only after the first
        // listing, so [new.png, a.jpg] can come only from a fresh read of the folder.
        App.file(dir, "new.png", 4000);
        new File(dir, "b.jpg").delete();
        Grids.pull(grid);
        assertEquals(Arrays.asList(new File(dir, "new.png"), new File(dir, "a.jpg")), Grids.files(grid));
    }
}
