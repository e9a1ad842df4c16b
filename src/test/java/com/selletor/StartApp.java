/*
 * Runs the real launch flow under Robolectric with native graphics on a 360x640dp xhdpi screen.
 * Every activity start is read from the application's queue, so starts made by any activity are
 * seen, in order, until none are left. Permission screens are answered with Allow and are never
 * kept as the result; each other started activity replaces the screen. The final screen is then
 * reported as text lines and drawn.
 */
package com.selletor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.GridView;

import com.gun0912.tedpermission.TedPermissionActivity;
import com.selletor.adapter.TabPagerAdapter;
import com.selletor.gsmarea.stock.core.Splash;
import com.statussaverteam.statussaver.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start (not a test: it asserts nothing). Points the phone's storage at -Dstorage,
 * starts Splash as the launcher does, answers the storage permission request with Allow, follows
 * each started activity, then prints the screen it ends on and draws it to target/screen.png.
 * Run: mvn -q test -Dtest=StartApp -Dstorage=FOLDER [-Dremoteconfig=FILE]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The storage root defaults to target/storage under the working directory and is made
        // absolute before it is used.
        App.storage(new File(System.getProperty("storage", "target/storage")).getAbsoluteFile());
        // An ACTION_MAIN intent stands for the launcher's start; setup() takes Splash through
        // create, start and resume.
        Activity screen = Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        App.idle();
        Intent next;
        // The application shadow collects starts from every activity, so intents started by
        // activities built inside this loop are picked up by later passes.
        while ((next = shadowOf(App.app()).getNextStartedActivity()) != null) {
            // Intents without a component, such as a store link or a chooser, leave the app and
            // are only printed.
            if (next.getComponent() == null) {
                System.out.println("Started outside the app: " + next);
                continue;
            }
            // asSubclass throws ClassCastException if the named class is not an Activity.
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity started = Robolectric.buildActivity(cls, next).setup().get();
            App.idle();
            // The permission screen is answered with Allow and not kept, so the reported screen is
            // the last other activity started, or Splash when nothing else starts.
            if (started instanceof TedPermissionActivity) {
                App.answerPermissions((TedPermissionActivity) started, true);
                App.idle();
            } else {
                screen = started;
            }
        }
        print(screen);
        draw(screen, new File("target/screen.png"));
    }

    private static void print(Activity screen) {
        System.out.println("Screen: " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (finishing)" : ""));
        if (screen instanceof AppCompatActivity && ((AppCompatActivity) screen).getSupportActionBar() != null) {
            System.out.println("Title: " + ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        }
        ViewPager pager = screen.findViewById(R.id.business_viewpager);
        if (pager != null) {
            TabPagerAdapter tabs = (TabPagerAdapter) pager.getAdapter();
            for (int i = 0; i < tabs.getCount(); i++) {
                System.out.println("Tab: " + tabs.getPageTitle(i) + (i == pager.getCurrentItem() ? " (shown)" : ""));
            }
            // Waits up to five seconds for the shown tab's thumbnails, then prints each grid
            // entry's file name in grid order.
            GridView grid = App.grid(screen, pager.getCurrentItem());
            App.idleUntil(() -> App.thumbnailsShown(grid));
            for (int i = 0; i < grid.getCount(); i++) {
                System.out.println("Grid: " + new File((String) grid.getItemAtPosition(i)).getName());
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + App.texts(dialog.getWindow().getDecorView()));
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void draw(Activity screen, File png) throws Exception {
        View decor = screen.getWindow().getDecorView();
        // 720 by 1280 pixels is the configured 360 by 640dp at xhdpi, which has 2 pixels per dp.
        int width = 720;
        int height = 1280;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A first draw starts the thumbnails' cross-fade; the second shows them faded in.
        decor.draw(canvas);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        decor.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            // The dialog gets the screen width less 80 pixels and at most the screen height.
            dialogView.measure(View.MeasureSpec.makeMeasureSpec(width - 80, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            dialogView.layout(0, 0, dialogView.getMeasuredWidth(), dialogView.getMeasuredHeight());
            // A translucent black layer darkens the screen behind the dialog before it is drawn on
            // top.
            canvas.drawARGB(120, 0, 0, 0);
            // Centres the dialog: 40 pixels in from the left, and, for a 400 pixel tall dialog,
            // (1280 - 400) / 2 = 440 pixels down.
            canvas.translate(40, (height - dialogView.getMeasuredHeight()) / 2f);
            dialogView.draw(canvas);
        }
        // Creates target if it is absent so the PNG can be written.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getPath());
    }
}
