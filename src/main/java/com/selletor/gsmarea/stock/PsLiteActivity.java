package com.selletor.gsmarea.stock;

import com.selletor.adapter.TabPagerAdapter;
import com.selletor.statusviewer2.VideoFragment;

/**
 * Parallel Space Lite's WhatsApp status videos: PsActivity's screen with its one tab.
 */
public class PsLiteActivity extends PsActivity {
    private static PsLiteActivity instance;

    public static PsLiteActivity getInstance() {
        return instance;
    }

    @Override
    protected void setInstance() {
        instance = this;
    }

    @Override
    protected void setupPagerAdapter(TabPagerAdapter adapter) {
        adapter.addFragment(new VideoFragment(), "Videos");
    }
}
