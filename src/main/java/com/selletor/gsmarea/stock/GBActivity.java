/*
 * Hosts a status viewer for the folder in statusesPath with image and video tabs, reusing the
 * business_tabs layout. As in the business screen, onCreate and onPause store the newest status
 * file's modification time, here under "gbLatestFile". There is no purchase gate: owning
 * featureKey only decides whether the banner is removed or loaded. The banner is loaded after the
 * install check, so it receives any snackbar that check created. Static instance and snackbar
 * fields expose the live activity and its message.
 */
package com.selletor.gsmarea.stock;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.android.gms.ads.AdView;
import com.selletor.adapter.TabPagerAdapter;
import com.selletor.statusimages.StatusImagesFragment;
import com.selletor.statusimages.VideoListFragment;
import com.selletor.services.NotificationService;
import com.selletor.utils.FontUtils;
import com.selletor.utils.StatusUtils;
import com.statussaverteam.statussaver.R;

import java.io.File;

public class GBActivity extends AppCompatActivity {
    private TabLayout tabLayout;
    private Toolbar toolbar;
    private ViewPager viewPager;
    private StatusUtils utilities;
    private CoordinatorLayout coordinatorLayout;
    private TabPagerAdapter pagerAdapter;
    /**
     * Static and shared across instances; it keeps whatever showSnackbar last set, even from an
     * earlier instance.
     */
    public static Snackbar snackbar;
    private RelativeLayout relativeLayout;
    private AdView adView;
    private BillingProcessor licenseChecker;
    String externalStorageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    String statusesPath = externalStorageRoot + "/GBWhatsApp/Media/.Statuses/";
    /**
     * Set in onCreate and onResume and never cleared, so getInstance returns the latest created or
     * resumed activity, or null before any.
     */
    private static GBActivity instance;
    /**
     * Purchase id whose ownership removes the banner; without it the banner is loaded.
     */
    final String featureKey = "rads";

    /**
     * Index 0 holds the image fragment and index 1 the video fragment; the titles become the tab
     * labels.
     */
    private void setupPagerAdapter(ViewPager viewPager){
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(new StatusImagesFragment(), "Images");
        pagerAdapter.addFragment(new VideoListFragment(), "Videos");
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Returns the last snackbar made by showSnackbar, or null if none exists yet.
     */
    public static Snackbar getSnackbar() {
        if(snackbar != null){
            return snackbar;
        }
        return null;
    }

    public static GBActivity getInstance() {
        return instance;
    }

    public void showSnackbar(String message) {
        // Stays on screen until dismissed; coordinatorLayout must already be assigned in onCreate.
        snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_INDEFINITE);
        View view = snackbar.getView();
        TextView mainTextView = view.findViewById(R.id.snackbar_text);
        view.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
        mainTextView.setTypeface(Typeface.SERIF);
        snackbar.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The business layout is shared, so the view ids below carry business_ names.
        setContentView(R.layout.business_tabs);

        // Built with this context before any of the static StatusUtils calls below.
        utilities = new StatusUtils(this);

        // Remember the modification time of the newest status file
        File file = StatusUtils.getLatestFile(statusesPath);
        // Only an existing regular file updates the stored time; otherwise the old value stays.
        if(file != null && file.isFile()) {
            getSharedPreferences("gbLatestFile", Context.MODE_PRIVATE).edit()
                    .putLong("gbLatestFile", file.lastModified()).apply();
        }

        instance = this;
        // Created early because the purchase check at the end of onCreate needs it.
        licenseChecker = new BillingProcessor(this, "YOUR_BASE64_LICENSE_KEY", null);

        coordinatorLayout = findViewById(R.id.coordinator);
        relativeLayout = findViewById(R.id.relativeLayout);
        // The container and banner are kept for the remove-or-load decision at the end of
        // onCreate.
        adView = findViewById(R.id.adView);

        toolbar = findViewById(R.id.business_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        viewPager = findViewById(R.id.business_viewpager);
        setupPagerAdapter(viewPager);
        tabLayout = findViewById(R.id.business_tabs);
        tabLayout.setupWithViewPager(viewPager);
        FontUtils.applyTabFont(tabLayout, getAssets());
        getSupportActionBar().setTitle(FontUtils.styleText(this, getSupportActionBar().getTitle().toString(), getResources().getColor(R.color.colorWhite)));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) { }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Unlike the business screen, open action modes are ended on scroll callbacks,
                // which fire repeatedly during a swipe rather than once per page change.
                if (StatusImagesFragment.actionMode != null){
                    StatusImagesFragment.actionMode.finish();
                }
                if (VideoListFragment.actionMode != null){
                    VideoListFragment.actionMode.finish();
                }
            }

            @Override
            public void onPageScrollStateChanged(int position) { }
        });

        // Runs before the ad decision so that loadBannerAd receives the warning snackbar when one
        // was shown.
        if(!StatusUtils.isGbWhatsAppInstalled()){
            showSnackbar("G.B App not Installed!");
        }

        // Owners of featureKey get the banner removed; others get it loaded, with the current
        // static snackbar passed along, which may be null.
        if(licenseChecker.isPurchased(featureKey)){
            StatusUtils.removeAdView(relativeLayout, adView);
        }else{
            StatusUtils.loadBannerAd(adView, snackbar);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null only if onCreate never created it; otherwise the billing connection is released.
        BillingProcessor billingHelper = licenseChecker;
        if (billingHelper != null) {
            billingHelper.release();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen. Every item returns true, so none reaches default
        // handling.
        if (item.getItemId() == android.R.id.home){
            finish();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Records the newest file time again on leaving, so the stored value reflects the last
        // pause.
        File file = StatusUtils.getLatestFile(statusesPath);
        if(file != null && file.isFile()) {
            getSharedPreferences("gbLatestFile", Context.MODE_PRIVATE).edit()
                    .putLong("gbLatestFile", file.lastModified()).apply();
        }
    }

    @Override
    protected void onResume() {
        instance = this;
        // When the notification service has a shared builder, all of this app's notifications are
        // cleared as soon as the screen is shown.
        if (NotificationService.getSharedBuilder() != null) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }
        super.onResume();
    }
}
