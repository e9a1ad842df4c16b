/*
 * Hosts a status viewer for the folder in statusesPath, with a toolbar, an image tab and a video
 * tab backed by fragments, and a snackbar for warnings. Both onCreate and onPause store the newest
 * status file's modification time in preferences. Opening is gated by a purchase check, while the
 * banner ad is removed in every case. Static instance and snackbar fields let other code reach the
 * live activity and its current message.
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
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.android.gms.ads.AdView;
import com.selletor.adapter.TabPagerAdapter;
import com.selletor.business.video.BusinessMediaFragment;
import com.selletor.business.video.BusinessVideoFragment;
import com.selletor.services.NotificationService;
import com.selletor.utils.FontUtils;
import com.selletor.utils.StatusUtils;
import com.statussaverteam.statussaver.R;

import java.io.File;

public class BusinessActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Static, so it is shared across instances and outlives this activity; showSnackbar replaces
     * it on each call.
     */
    public static Snackbar snackbar;
    private BillingProcessor licenseChecker;
    String externalStorageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Folder scanned for its newest file in onCreate and again in onPause.
     */
    String statusesPath = externalStorageRoot + "/WhatsApp Business/Media/.Statuses/";
    /**
     * Set in onCreate and again in onResume and never cleared, so getInstance returns the activity
     * most recently created or resumed, or null before the first one.
     */
    private static BusinessActivity instance;
    /**
     * Purchase id that must be owned for this screen to stay open.
     */
    private final String statusesKey = "business_statuses";

    /**
     * Tabs follow insertion order: index 0 is Images and index 1 is Videos. The titles become tab
     * labels once the TabLayout is bound to the pager.
     */
    private void setupPagerAdapter(ViewPager viewPager){
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new BusinessMediaFragment(), "Images");
        adapter.addFragment(new BusinessVideoFragment(), "Videos");
        viewPager.setAdapter(adapter);
    }

    /**
     * Returns the snackbar last made by showSnackbar, or null if none has been made yet.
     */
    public static Snackbar getSnackbar() {
        if(snackbar != null){
            return snackbar;
        }
        return null;
    }

    public static BusinessActivity getInstance() {
        return instance;
    }

    public void showSnackbar(String message) {
        // LENGTH_INDEFINITE keeps the message up until something dismisses it. coordinatorLayout
        // must already be assigned, so this must run after onCreate finds it.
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
        setContentView(R.layout.business_tabs);

        // Remember the modification time of the newest status file
        File file = StatusUtils.getLatestFile(statusesPath);
        // Only an existing regular file updates the stored time; if none is found, the previously
        // stored value stays.
        if(file != null && file.isFile()) {
            getSharedPreferences("businessLatestFile", Context.MODE_PRIVATE).edit()
                    .putLong("businessLatestFile", file.lastModified())
                    .apply();
        }

        RelativeLayout layout = findViewById(R.id.relativeLayout);
        AdView adView = findViewById(R.id.adView);
        // The banner is removed here with no purchase check.
        layout.removeView(adView);

        instance = this;
        licenseChecker = new BillingProcessor(this, "YOUR_BASE64_LICENSE_KEY", null);

        // finish() only asks the system to close the activity, so the rest of onCreate still runs
        // and the views below are set up either way.
        if(!licenseChecker.isPurchased(statusesKey))
        {
            Toast.makeText(this, "Please 'Unlock' Business Statuses by Purchasing!", Toast.LENGTH_SHORT).show();
            finish();
        }

        coordinatorLayout = findViewById(R.id.coordinator);
        toolbar = findViewById(R.id.business_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        viewPager = findViewById(R.id.business_viewpager);
        setupPagerAdapter(viewPager);
        tabLayout = findViewById(R.id.business_tabs);
        tabLayout.setupWithViewPager(viewPager);
        FontUtils.applyTabFont(tabLayout, getAssets());
        // Replaces the action bar title with a copy styled by FontUtils in the white colour
        // resource.
        getSupportActionBar().setTitle(FontUtils.styleText(this, getSupportActionBar().getTitle().toString(), getResources().getColor(R.color.colorWhite)));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Selecting a tab ends any open action mode in either fragment, so a selection
                // started on one tab does not stay active on the other.
                if (BusinessMediaFragment.actionMode != null){
                    BusinessMediaFragment.actionMode.finish();
                }
                if (BusinessVideoFragment.actionMode != null){
                    BusinessVideoFragment.actionMode.finish();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageScrollStateChanged(int position) { }
        });

        // The new StatusUtils is built with this context just before the static install check and
        // is not stored.
        new StatusUtils(this);
        if(!StatusUtils.isWhatsApp4BInstalled()){
            showSnackbar("Business App not Installed!");
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BillingProcessor billingHelper = licenseChecker;
        // licenseChecker is null only if onCreate never reached its creation; otherwise the
        // billing connection is released.
        if (billingHelper != null) {
            billingHelper.release();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen. True is returned for every item, so no item falls
        // through to default handling.
        if (item.getItemId() == android.R.id.home){
            finish();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the newest file time again on leaving, so the preference reflects the folder as
        // of the last pause.
        File file = StatusUtils.getLatestFile(statusesPath);
        if(file != null && file.isFile()) {
            getSharedPreferences("businessLatestFile", Context.MODE_PRIVATE).edit()
                    .putLong("businessLatestFile", file.lastModified())
                    .apply();
        }
    }

    @Override
    protected void onResume() {
        instance = this;
        // When the notification service has a shared builder, all notifications posted by this app
        // are cleared as soon as this screen is shown.
        if (NotificationService.getSharedBuilder() != null) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }
        super.onResume();
    }
}
