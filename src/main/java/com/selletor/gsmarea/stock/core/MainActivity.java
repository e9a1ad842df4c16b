/*
 * The home screen shows WhatsApp's status pictures and videos in two tabs and links to the other
 * apps' status screens. On create it records the newest status file's time in prefs, builds the
 * tabs and honours a shortcut that asks for the video tab. It then either removes the ad view or
 * loads an interstitial, and starts NotificationService if it is not running. The two Parallel
 * Space menu items share one in-app purchase, checked through BillingProcessor, which is released
 * in onDestroy. The newest-file time is written again on every pause.
 */
package com.selletor.gsmarea.stock.core;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.selletor.adapter.TabPagerAdapter;
import com.selletor.gsmarea.stock.BusinessActivity;
import com.selletor.gsmarea.stock.GBActivity;
import com.selletor.gsmarea.stock.PsActivity;
import com.selletor.gsmarea.stock.PsLiteActivity;
import com.selletor.images.ImageFragment;
import com.selletor.images.VideoFragment;
import com.selletor.services.NotificationService;
import com.selletor.utils.FontUtils;
import com.selletor.utils.ParallelSpaceChecker;
import com.selletor.utils.PrefsStore;
import com.selletor.utils.StatusUtils;
import com.selletor.utils.action.Action;
import com.statussaverteam.statussaver.R;

import java.io.File;

/**
 * The home screen: WhatsApp's status pictures and videos in two tabs, on the same layout as
 * GBActivity, with the menu to the other apps' statuses.
 */
public class MainActivity extends AppCompatActivity {
    private static MainActivity instance;
    /**
     * Product id checked with isPurchased and bought with purchase; it unlocks both Parallel Space
     * screens.
     */
    private final String psKey = "ps_statuses";
    /**
     * The same folder NotificationService watches for WhatsApp.
     */
    String statusesPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/.Statuses/";
    private PrefsStore prefs;
    private InterstitialAd interstitialAd;
    private BillingProcessor licenseChecker;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.business_tabs);
        instance = this;
        new StatusUtils(this);
        prefs = new PrefsStore(this);
        licenseChecker = new BillingProcessor(this, "YOUR_BASE64_LICENSE_KEY", null);
        // Writes under "waLatestFile", the prefs key NotificationService gives the WhatsApp
        // folder's StatusInfo.
        saveLatestFileTime();

        Toolbar toolbar = findViewById(R.id.business_toolbar);
        setSupportActionBar(toolbar);

        ViewPager viewPager = findViewById(R.id.business_viewpager);
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(new ImageFragment(), "Images");
        pagerAdapter.addFragment(new VideoFragment(), "Videos");
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = findViewById(R.id.business_tabs);
        tabLayout.setupWithViewPager(viewPager);
        FontUtils.applyTabFont(tabLayout, getAssets());
        getSupportActionBar().setTitle(FontUtils.styleText(this, getSupportActionBar().getTitle().toString(), getResources().getColor(R.color.colorWhite)));

        // Only a shortcut launch whose "whichTab" extra is "video" opens on page 1 (Videos). Any
        // other launch, or a missing extra, stays on page 0.
        if ("com.statussaverteam.statussaver.SHORTCUT".equals(getIntent().getAction())
                && "video".equals(getIntent().getStringExtra("whichTab"))) {
            viewPager.setCurrentItem(1);
        }

        // Ends either tab's selection mode on a swipe, so it does not carry over to the other tab.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (ImageFragment.currentActionMode != null) {
                    ImageFragment.currentActionMode.finish();
                }
                if (VideoFragment.actionMode != null) {
                    VideoFragment.actionMode.finish();
                }
            }
        });

        RelativeLayout relativeLayout = findViewById(R.id.relativeLayout);
        AdView adView = findViewById(R.id.adView);
        // Premium or ads-off users get the banner removed and no interstitial. interstitialAd then
        // stays null, which showInterstitialAd checks for.
        if (prefs.isPremiumUser() || !prefs.isAdEnabled()) {
            StatusUtils.removeAdView(relativeLayout, adView);
        } else {
            interstitialAd = new InterstitialAd(this);
            StatusUtils.loadInterstitialAd(adView, interstitialAd, new Action() {
                @Override
                public void perform() {
                    // The shown ad was closed: ask for the next one.
                    interstitialAd.loadAd(new AdRequest.Builder().build());
                }
            });
        }

        // Started only when not already running; the service returns START_STICKY, so the system
        // restarts it after it is killed.
        if (!StatusUtils.isServiceRunning(NotificationService.class)) {
            startService(new Intent(this, NotificationService.class));
        }
    }

    /**
     * Shows the interstitial before a viewer opens, when one has loaded and the user is not
     * premium.
     */
    public void showInterstitialAd() {
        // Shows nothing if no ad was created, none has finished loading, or the user has become
        // premium since.
        if (interstitialAd != null && interstitialAd.isLoaded() && !prefs.isPremiumUser()) {
            interstitialAd.show();
        }
    }

    private void saveLatestFileTime() {
        // getLatestFile may give null. The time is stored only for a regular file; otherwise the
        // earlier value stays.
        File file = StatusUtils.getLatestFile(statusesPath);
        if (file != null && file.isFile()) {
            // Prefs file and key share the same name; apply writes in the background.
            getSharedPreferences("waLatestFile", Context.MODE_PRIVATE).edit()
                    .putLong("waLatestFile", file.lastModified()).apply();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.gb_statuses) {
            startActivity(new Intent(this, GBActivity.class));
        } else if (id == R.id.business_statuses) {
            startActivity(new Intent(this, BusinessActivity.class));
        } else if (id == R.id.ps_statuses || id == R.id.ps_lite_statuses) {
            if (licenseChecker.isPurchased(psKey)) {
                startActivity(new Intent(this, id == R.id.ps_statuses ? PsActivity.class : PsLiteActivity.class));
            } else {
                new ParallelSpaceChecker(this).setPurchaseListener(new ParallelSpaceChecker.PurchaseListener() {
                    @Override
                    public void onPurchase(DialogInterface dialog) {
                        licenseChecker.purchase(MainActivity.this, psKey);
                        dialog.dismiss();
                    }
                }).show();
            }
        }
        // true for every item, including ids not handled above.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Recorded again on pause, so the stored time matches the newest file present when the
        // screen was last left.
        saveLatestFileTime();
    }

    @Override
    protected void onResume() {
        // Set before super.onResume, so getInstance points here again after another MainActivity
        // was created.
        instance = this;
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing connection opened in onCreate.
        licenseChecker.release();
    }
}
