package com.selletor.screens;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.selletor.App;
import com.selletor.gsmarea.stock.core.MainActivity;
import com.statussaverteam.statussaver.R;

import org.robolectric.Robolectric;

/** Shared steps of the screen tests: MainActivity's menu, a screen's tabs, shown texts. */
final class Screens {
    private Screens() {
    }

    /** MainActivity started with storage permission granted, as after Splash. */
    static MainActivity main() {
        App.grantStorage();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        App.idle();
        return main;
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
                    .append(grid(screen, i).getCount());
        }
        return out.toString();
    }

    static GridView grid(Activity screen, int tab) {
        FragmentPagerAdapter tabs = (FragmentPagerAdapter) ((ViewPager) screen.findViewById(R.id.business_viewpager)).getAdapter();
        return tabs.getItem(tab).getView().findViewById(R.id.gridview);
    }

    /** The text of the snackbar shown on the screen, or null. */
    static String snackbar(Activity screen) {
        TextView text = screen.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    static String texts(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView());
    }

    /** The visible texts in the view and its children, each in brackets. */
    static String texts(View view) {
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
}
