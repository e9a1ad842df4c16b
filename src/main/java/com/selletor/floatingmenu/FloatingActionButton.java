package com.selletor.floatingmenu;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.statussaverteam.statussaver.R;

/**
 * Small pill-shaped button showing its word (android:text).
 */
public class FloatingActionButton extends AppCompatButton {

    /** Visibility last asked for by the app or the layout. */
    private int wantedVisibility;
    /** True while the enclosing FloatingActionMenu is closed. */
    private boolean hiddenByMenu;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.fab_background);
        setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
        setAllCaps(false);
        float density = getResources().getDisplayMetrics().density;
        int h = (int) (16 * density);
        int v = (int) (8 * density);
        setPadding(h, v, h, v);
        wantedVisibility = getVisibility();
    }

    @Override
    public void setVisibility(int visibility) {
        wantedVisibility = visibility;
        super.setVisibility(hiddenByMenu ? GONE : visibility);
    }

    /** Used by FloatingActionMenu: hides the button without losing the app's visibility. */
    void setHiddenByMenu(boolean hidden) {
        hiddenByMenu = hidden;
        super.setVisibility(hidden ? GONE : wantedVisibility);
    }
}
