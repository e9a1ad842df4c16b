package com.selletor.screens;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.selletor.App;
import com.selletor.gsmarea.stock.core.MainActivity;
import com.statussaverteam.statussaver.R;


/** Shared steps of the screen tests: MainActivity's menu, a screen's tabs, shown texts. */
final class Screens {
    private Screens() {
    }

    /** Picks the menu item as a user does; the activity it started, or null. */
    static <T extends Activity> T pick(MainActivity main, int item) {
        shadowOf(main).clickMenuItem(item);
        App.idle();
        return App.follow(main);
    }

    /** "title:FragmentClass:count" for each tab. */
    static String tabs(Activity screen) {
        FragmentPagerAdapter tabs = (FragmentPagerAdapter) ((ViewPager) screen.findViewById(R.id.business_viewpager)).getAdapter();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < tabs.getCount(); i++) {
            Fragment page = tabs.getItem(i);
            out.append(i == 0 ? "" : " ").append(tabs.getPageTitle(i)).append(':')
                    .append(page.getClass().getName().replace("com.selletor.", "")).append(':')
                    .append(App.grid(screen, i).getCount());
        }
        return out.toString();
    }

    /** The text of the snackbar shown on the screen, or null. */
    static String snackbar(Activity screen) {
        TextView text = screen.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    static String texts(Dialog dialog) {
        return App.texts(dialog.getWindow().getDecorView());
    }
}
