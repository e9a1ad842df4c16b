package com.selletor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.gun0912.tedpermission.TedPermissionActivity;
import com.selletor.adapter.TabPagerAdapter;
import com.selletor.gsmarea.stock.core.MainActivity;
import com.statussaverteam.statussaver.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Test helper: a phone's storage, its permissions and installed apps, and started activities. */
public final class App {
    public static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private App() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Points the phone's storage root at the folder. */
    public static File storage(File root) {
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        // FileProvider keeps the storage root it first saw; each test has its own root.
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return root;
    }

    public static void grantStorage() {
        shadowOf(app()).grantPermissions(STORAGE);
    }

    /** MainActivity started with storage permission granted, as after Splash. */
    public static MainActivity main() {
        grantStorage();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** Writes a file of a few bytes with the given modification time. */
    public static File file(File dir, String name, long modified) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(name.getBytes());
        }
        file.setLastModified(modified);
        return file;
    }

    /** Lets posted work and background tasks (file listings) finish. */
    public static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles until the condition holds, for at most five seconds (Glide decodes on its own threads). */
    public static boolean idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            idle();
        }
        return condition.getAsBoolean();
    }

    /** True when every cell of the grid shows a thumbnail. */
    public static boolean thumbnailsShown(GridView grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView image = grid.getChildAt(i).findViewById(R.id.image);
            if (image.getDrawable() == null) {
                return false;
            }
        }
        return grid.getChildCount() > 0;
    }

    /** The grid on the tab of a tabbed screen. */
    public static GridView grid(Activity screen, int tab) {
        ViewPager pager = screen.findViewById(R.id.business_viewpager);
        return ((TabPagerAdapter) pager.getAdapter()).getItem(tab).getView().findViewById(R.id.gridview);
    }

    /** The visible texts in the view and its children, each in brackets. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append('[').append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** Answers a permission request as a user would: Allow or Deny. */
    public static void answerPermissions(TedPermissionActivity ted, boolean allow) {
        String[] asked = shadowOf(ted).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            if (allow) {
                shadowOf(app()).grantPermissions(asked[i]);
            }
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        ted.onRequestPermissionsResult(shadowOf(ted).getLastRequestedPermission().requestCode, asked, results);
    }

    /** Starts, as the system would, the activity the given one started last; null when none. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next != null && next.getComponent() == null) {
            next = shadowOf(from).getNextStartedActivity();
        }
        if (next == null) {
            return null;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            T activity = (T) Robolectric.buildActivity(cls, next).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
