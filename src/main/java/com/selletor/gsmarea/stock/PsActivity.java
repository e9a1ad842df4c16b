/*
 * Shows one app's WhatsApp statuses as swipeable tabs under a styled toolbar, with Images and
 * Videos tabs by default. The activity records itself in a static field on create and on each
 * resume, so other code can reach the screen currently in use. Subclasses change which tabs appear
 * through setupPagerAdapter and which static field is filled through setInstance. Switching tabs
 * ends any selection mode open in either fragment.
 */
package com.selletor.gsmarea.stock;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.selletor.adapter.TabPagerAdapter;
import com.selletor.statusviewer.StatusImageFragment;
import com.selletor.statusviewer.VideoListFragment;
import com.selletor.utils.FontUtils;
import com.selletor.utils.StatusUtils;
import com.statussaverteam.statussaver.R;

/**
 * Parallel Space's WhatsApp statuses, on the same tabbed layout as GBActivity. It is opened only
 * once "ps_statuses" is purchased, so it has no lock and no ads of its own.
 */
public class PsActivity extends AppCompatActivity {
    private static PsActivity instance;

    /**
     * Returns whichever PsActivity last ran onCreate or onResume, or null before any has.
     */
    public static PsActivity getInstance() {
        return instance;
    }

    /**
     * PsLiteActivity overrides this to fill its own static field instead, so a PsLiteActivity
     * never sets PsActivity.instance.
     */
    protected void setInstance() {
        instance = this;
    }

    /**
     * Called once from onCreate, before the adapter is handed to the pager; tab order here is page
     * order.
     */
    protected void setupPagerAdapter(TabPagerAdapter adapter) {
        adapter.addFragment(new StatusImageFragment(), "Images");
        adapter.addFragment(new VideoListFragment(), "Videos");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.business_tabs);
        // Constructed only for what its constructor does; the object itself is not kept.
        new StatusUtils(this);
        setInstance();

        Toolbar toolbar = findViewById(R.id.business_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ViewPager viewPager = findViewById(R.id.business_viewpager);
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        setupPagerAdapter(adapter);
        viewPager.setAdapter(adapter);
        TabLayout tabLayout = findViewById(R.id.business_tabs);
        tabLayout.setupWithViewPager(viewPager);
        FontUtils.applyTabFont(tabLayout, getAssets());
        // Restyles the current toolbar title in white; the title must already be non-null at this
        // point.
        getSupportActionBar().setTitle(FontUtils.styleText(this, getSupportActionBar().getTitle().toString(), getResources().getColor(R.color.colorWhite)));

        // A selection started in one tab would otherwise stay active after swiping to the other,
        // so any open action mode is finished on every page change.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (StatusImageFragment.actionMode != null) {
                    StatusImageFragment.actionMode.finish();
                }
                if (VideoListFragment.actionMode != null) {
                    VideoListFragment.actionMode.finish();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen; true is returned for every item, so no item reaches the
        // default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    protected void onResume() {
        // Runs on each resume, so after returning to this screen the static points at it again.
        setInstance();
        super.onResume();
    }
}
