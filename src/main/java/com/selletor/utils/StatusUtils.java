/*
 * Static helpers used across the app: finding the newest file in a folder, sorting files into
 * images and videos by extension, and copying a file into a fixed gallery folder and having it
 * scanned. Others check storage permission, installed packages and running services, open the
 * splash screen, and load banner and interstitial ads with listeners that show, hide or act on
 * them. Helpers that need a context read a static one that the constructor sets, so an instance
 * must be created first, and each new instance replaces the context.
 */
package com.selletor.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.selletor.gsmarea.stock.core.Splash;
import com.selletor.utils.action.Action;
import com.statussaverteam.statussaver.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class StatusUtils {

    /**
     * Set only by the constructor; until then it is null and the helpers that use it throw
     * NullPointerException.
     */
    private static Context appContext;

    public StatusUtils(Context context) {
        appContext = context;
    }

    /**
     * @param path path to get file.
     * @return latest file, or null when the folder is empty or unreadable.
     */
    public static File getLatestFile(String path) {
        // Scans once, keeping the first entry with the greatest lastModified(); ties keep the
        // earlier entry in listing order, and subfolders are candidates too. Example: times 10,
        // 30, 30 return the first 30.
        File[] fileArray = new File(path).listFiles();
        if (fileArray != null && fileArray.length != 0) {
            File lastFile = fileArray[0];

            for (int i = 1; i < fileArray.length; i++) {
                if (lastFile.lastModified() < fileArray[i].lastModified()) {
                    lastFile = fileArray[i];
                }
            }

            return lastFile;
        } else {
            return null;
        }
    }

    public static void removeAdView(ViewGroup adContainer, AdView  adView) {
        adContainer.removeView(adView);
    }

    public static void loadBannerAd(AdView bannerAdView, Snackbar snackbar) {
        // The Mobile Ads library is initialized with the app id from resources on each call,
        // before the banner request is made.
        MobileAds.initialize(appContext, appContext.getResources().getString(R.string.admob_app_id));
        bannerAdView.loadAd(new AdRequest.Builder().build());
        bannerAdView.setAdListener(new SnackbarAdListener(bannerAdView, snackbar));
    }

    /**
     * The action goes to AdEventListener and runs only from its onAdClosed().
     */
    public static void loadInterstitialAd(AdView adView, InterstitialAd adInterstitial, Action action) {
        // The banner also gets a request and is shown or hidden by AdVisibilityListener. The
        // interstitial's unit id is set from resources before its loadAd(), as the library needs
        // the unit id first.
        adView.loadAd(new AdRequest.Builder().build());
        adView.setAdListener(new AdVisibilityListener(adView));
        adInterstitial.setAdUnitId(appContext.getResources().getString(R.string.admob_full));
        adInterstitial.setAdListener(new AdEventListener(action));
        adInterstitial.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Files keep their names in the destination folder, so a same-named copy is replaced. Any
     * error is printed and logged under the "Status Saver" tag, and the caller gets no signal.
     */
    public static void saveToGallery(File sourceFile) {
        try {
            String saveToDir = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/StorySaverSST/";
            StatusUtils.copyFile(sourceFile, new File(saveToDir + sourceFile.getName()));
            // From API 19 scanFile() is used with no MIME types or callback; older releases get
            // the scan-file broadcast.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                MediaScannerConnection.scanFile(appContext, new String[]
                                {saveToDir + sourceFile.getName()},
                        null, null);
            } else {
                appContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(new File(saveToDir + sourceFile.getName()))));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Status Saver", " " + e.getMessage());
        }
    }

    /**
     * Creates missing parent folders and the destination, then copies the whole source in one
     * transferFrom() call. Only an IOException from createNewFile() reaches the caller; errors
     * during the copy or when closing are printed and dropped.
     */
    public static void copyFile(File sourceFile, File destinationFile) throws IOException {

        if (!destinationFile.getParentFile().exists())
            destinationFile.getParentFile().mkdirs();

        if (!destinationFile.exists()) {
            destinationFile.createNewFile();
        }

        FileChannel src = null;
        FileChannel dst = null;
        try {
            try {
                FileInputStream sourceFileStream = new FileInputStream(sourceFile);
                src = sourceFileStream.getChannel();
                FileOutputStream destinationFileStream = new FileOutputStream(destinationFile);
                dst = destinationFileStream.getChannel();
                dst.transferFrom(src, 0, src.size());
            } finally {
                if (src != null) {
                    src.close();
                }
                if (dst != null) {
                    dst.close();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static boolean isGbWhatsAppInstalled() {
        boolean installed;
        try {
            // The package counts as installed when the package manager has info for the package
            // named in the call; NameNotFoundException means it is absent.
            appContext.getPackageManager().getPackageInfo("com.gbwhatsapp", PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public static boolean hasStoragePermission(android.support.v7.app.AppCompatActivity activity) {
        int readPermission = ContextCompat.checkSelfPermission(activity,
                READ_EXTERNAL_STORAGE
        );
        int writePermission = ContextCompat.checkSelfPermission(activity,
                WRITE_EXTERNAL_STORAGE
        );
        // True only when both read and write external storage permissions are granted.
        return readPermission == PackageManager.PERMISSION_GRANTED
                && writePermission == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every entry, and a match compares the service's fully
        // qualified class name. From API 26 this call lists only the caller's own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void openSplash(android.support.v7.app.AppCompatActivity splashFrom) {
        try {
            // NEW_TASK with CLEAR_TASK starts Splash as the root of a fresh task, dropping the
            // activities of the old one, and the caller is finished too.
            Intent intent = new Intent(splashFrom, Splash.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            splashFrom.startActivity(intent);
            splashFrom.finish();
        } catch (Throwable e) {
            // Any failure is rethrown as NoClassDefFoundError carrying only the message.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public static boolean isWhatsApp4BInstalled() {
        boolean installed;
        try {
            appContext.getPackageManager().getPackageInfo("com.whatsapp.w4b", PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public static boolean isImage(File file) {
        // Only the end of the name counts and the match is case-sensitive, so "a.JPG" is not an
        // image; isVideo works the same way.
        return file.getName().endsWith(".jpg") ||
                file.getName().endsWith(".jpeg") ||
                file.getName().endsWith(".gif") ||
                file.getName().endsWith(".png");
    }

    public static boolean isVideo(File file) {
        return file.getName().endsWith(".mp4") ||
                file.getName().endsWith(".avi") ||
                file.getName().endsWith(".mkv") ||
                file.getName().endsWith(".3gp");
    }

    /**
     * Only onAdClosed() acts, running the callback when one was given; the other overrides log or do
     * nothing.
     */
    static class AdEventListener extends AdListener {
        private final Action callback;

        AdEventListener(Action callback) {
            this.callback = callback;
        }

        @Override
        public void onAdLoaded() {
            DebugLog.log("Ad", "Loaded: ");
        }

        @Override
        public void onAdFailedToLoad(int i) {
            DebugLog.log("Ad", "Failed: " + i);
        }

        @Override
        public void onAdOpened() {
            DebugLog.log("Ad", "Opened: ");
        }

        @Override
        public void onAdClosed() {
            // A null callback makes onAdClosed() do nothing.
            if (null != callback) {
                callback.perform();
            }
        }

        @Override
        public void onAdLeftApplication() {}
    }

    /**
     * Shows the banner from onAdLoaded() and hides it from onAdFailedToLoad(int).
     */
    static class AdVisibilityListener extends AdListener {

        private final AdView adView;

        AdVisibilityListener(AdView adView) {
            this.adView = adView;
        }

        @Override
        public void onAdLoaded() {
            // Made visible only once an ad has loaded; a failed load removes it from layout with
            // GONE.
            adView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAdFailedToLoad(int i) {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * Same as AdVisibilityListener, and also calls dismiss() on the snackbar when one was given.
     */
    static class SnackbarAdListener extends AdListener {

        private final AdView adView;

        private final Snackbar snackbar;

        SnackbarAdListener(AdView adView, Snackbar snackbar) {
            this.adView = adView;
            this.snackbar = snackbar;
        }

        @Override
        public void onAdLoaded() {
            adView.setVisibility(View.VISIBLE);
            // The snackbar is dismissed when the banner loads; a null snackbar is skipped.
            if (null != snackbar) {
                snackbar.dismiss();
            }
        }

        @Override
        public void onAdFailedToLoad(int i) {
            adView.setVisibility(View.GONE);
        }
    }
}
