package com.selletor.floatingmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Vertical menu of FloatingActionButtons with a toggle button at the bottom.
 * Starts closed. It does not animate.
 */
public class FloatingActionMenu extends LinearLayout {

    private FloatingActionButton toggle;
    private boolean opened;

    public FloatingActionMenu(Context context) {
        this(context, null);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        toggle = new FloatingActionButton(getContext());
        toggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (opened) {
                    close(true);
                } else {
                    open(true);
                }
            }
        });
        addView(toggle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        close(false);
    }

    /** Shows the action buttons (except those the app set GONE); animate is ignored. */
    public void open(boolean animate) {
        setOpened(true);
    }

    /** Hides the action buttons; animate is ignored. */
    public void close(boolean animate) {
        setOpened(false);
    }

    public boolean isOpened() {
        return opened;
    }

    private void setOpened(boolean open) {
        opened = open;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != toggle && child instanceof FloatingActionButton) {
                // The button keeps the visibility the app asked for and reapplies it on open.
                ((FloatingActionButton) child).setHiddenByMenu(!open);
            }
        }
        toggle.setText(open ? "Close" : "Menu");
    }
}
