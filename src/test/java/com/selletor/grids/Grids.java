package com.selletor.grids;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.selletor.App;
import com.statussaverteam.statussaver.R;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Test helper for the status grids: a tab's grid, its cells, the action mode's menu and the delete notice. */
final class Grids {
    private Grids() {
    }

    /** The files the grid lists, in order. */
    static List<File> files(GridView grid) {
        List<File> files = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            files.add(new File((String) grid.getItemAtPosition(i)));
        }
        return files;
    }

    /** How many cells show the selection mark (✔). */
    static int marked(GridView grid) {
        App.idle();
        int marked = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).findViewById(R.id.tvSelection).getVisibility() == View.VISIBLE) {
                marked++;
            }
        }
        return marked;
    }

    /** Taps an item of the action mode's menu (chk_unchk, save, repost, delete). */
    static void tap(ActionMode mode, int item) {
        mode.getMenu().performIdentifierAction(item, 0);
        App.idle();
    }

    /** The delete notice now showing, or null. */
    static AlertDialog notice() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Answers the delete notice: Yes or Nope, after ticking its box when asked. */
    static void answer(boolean yes, boolean tickBox) {
        AlertDialog dialog = notice();
        if (tickBox) {
            dialog.findViewById(R.id.notice_checkbox).performClick();
        }
        dialog.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        App.idle();
    }

    /**
     * Pulls the grid down as a finger would, far enough to refresh. The refresh starts when the
     * spinner's animation ends, so it needs real graphics, view animations and draw traversals.
     */
    static void pull(GridView grid) {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) grid.getParent();
        long t = SystemClock.uptimeMillis();
        int[] ys = {10, 200, 400, 800};
        for (int i = 0; i < ys.length; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 50, ys[i], 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 800, 0));
        App.idleUntil(() -> !layout.isRefreshing());
        App.idle();
    }
}
