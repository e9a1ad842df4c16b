package com.selletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.GridView;

import com.gun0912.tedpermission.TedPermissionActivity;
import com.selletor.gsmarea.stock.core.MainActivity;
import com.selletor.gsmarea.stock.core.Splash;
import com.statussaverteam.statussaver.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void grantedLaunchMakesFoldersAndOpensMain() throws Exception {
        File root = App.storage(tmp.getRoot());
        App.file(new File(root, "WhatsApp/Media/.Statuses"), "a.jpg", 1000);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        TedPermissionActivity ted = App.follow(splash);
        App.answerPermissions(ted, true);
        App.idle();
        MainActivity main = App.follow(splash);
        assertNotNull(main);
        assertTrue(splash.isFinishing());
        assertTrue(new File(root, "GBWhatsApp/Media/.Statuses").isDirectory());
        assertTrue(new File(root, "MediaVault").isDirectory());
        ViewPager pager = main.findViewById(R.id.business_viewpager);
        assertEquals("Images", pager.getAdapter().getPageTitle(0));
        GridView grid = main.findViewById(R.id.gridview);
        assertEquals(1, grid.getCount());
    }
}
