/*
 * Lists the video files in one fixed status folder on external storage, shows them in a grid, and
 * lets the user play one or select several to save, share or delete. onCreateView builds the grid
 * and its adapter and starts a background LoadVideosTask, which sorts the folder by age and hands
 * the video paths to the adapter on the main thread. A swipe refresh, a child activity that
 * returns RESULT_OK, and every deletion go through reloadVideos, which cancels the running task,
 * installs a fresh adapter and starts a new task. The selection mode, its flag and the grid's
 * scroll state are kept in static fields, so onPause and reloadVideos can end the mode and
 * onResume can restore the position. The activity field comes from PsLiteActivity.getInstance in
 * onCreate, which must run before onCreateView uses it.
 */
package com.selletor.statusviewer2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.selletor.adapter.VideoAdapter;
import com.selletor.gsmarea.stock.PsLiteActivity;
import com.selletor.gsmarea.stock.core.MainActivity;
import com.selletor.gsmarea.viewers.VideoPlayer;
import com.selletor.utils.DebugLog;
import com.selletor.utils.StatusUtils;
import com.statussaverteam.statussaver.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class VideoFragment extends Fragment {

    /**
     * Null whenever no selection mode is open; onCreateActionMode sets it and onDestroyActionMode
     * clears it.
     */
    public static ActionMode actionMode;
    /**
     * Grid scroll state saved in onPause; because it is static it outlives a single fragment
     * instance and is restored in onResume.
     */
    public static Parcelable savedListState;
    /**
     * Reset to false in onCreateView, reloadVideos and onDestroyActionMode, and recomputed on
     * every check change.
     */
    public static boolean selectionActive;

    private VideoAdapter adapter;
    private Activity activity;
    private StatusUtils fileUtils;
    private GridView gridView;
    /**
     * The task currently filling the adapter; reloadVideos cancels it before creating a
     * replacement.
     */
    private LoadVideosTask loadTask;
    private SwipeRefreshLayout refreshLayout;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked, so any child activity started from here that returns
        // RESULT_OK rescans the folder, including the player started with request 101.
        if (resultCode == Activity.RESULT_OK) {
            reloadVideos();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(com.statussaverteam.statussaver.R.layout.vimo, viewGroup, false);
        selectionActive = false;
        fileUtils = new StatusUtils(this.activity);
        gridView = inflate.findViewById(com.statussaverteam.statussaver.R.id.gridview);
        refreshLayout = inflate.findViewById(com.statussaverteam.statussaver.R.id.ref);
        refreshLayout.setColorScheme(com.statussaverteam.statussaver.R.color.colorAccent, com.statussaverteam.statussaver.R.color.colorPrimary);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadVideos();
            }
        });
        adapter = new VideoAdapter(this.activity);
        gridView.setAdapter(adapter);
        // First load; the task's onPreExecute empties the adapter and shows the refresh spinner
        // before the scan starts.
        loadTask = new LoadVideosTask(VideoFragment.this, refreshLayout, adapter);
        loadTask.execute();
        gridView.setOnItemClickListener(itemClickListener);
        // In this mode a long press opens a contextual action mode, and the listener below
        // receives its menu clicks and check changes.
        gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onActionItemClicked(final ActionMode actionMode, MenuItem menuItem) {
                // The nested tests route each menu item: chk_unchk falls through to the select-all
                // toggle at the end, delete to the confirmation block, repost to the share block,
                // save is handled innermost, and any other item returns false.
                int itemId = menuItem.getItemId();
                if (itemId != R.id.chk_unchk) {
                    if (itemId != R.id.delete) {
                        if (itemId != R.id.repost) {
                            if (itemId == R.id.save) {
                                SparseBooleanArray checkedItemPositions = gridView.getCheckedItemPositions();
                                // Entries whose value is false are positions that were checked and
                                // then unchecked, so only true values are acted on.
                                for (int i2 = checkedItemPositions.size() - 1; i2 >= 0; i2--) {
                                    if (checkedItemPositions.valueAt(i2)) {
                                        // Grid items are absolute path strings, so the cast relies
                                        // on the adapter returning a String for each position.
                                        StatusUtils.saveToGallery(new File((String) gridView.getItemAtPosition(checkedItemPositions.keyAt(i2))));
                                    }
                                }
                                Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                                // Finishing the mode makes onDestroyActionMode uncheck the saved
                                // items.
                                actionMode.finish();
                                return true;
                            }
                            return false;
                        }
                        // Shares through content URIs built by FileProvider, whose authority must
                        // be declared as the package name followed by ".provider".
                        ArrayList<Uri> shareList = new ArrayList<>();
                        SparseBooleanArray checkedItemPositions2 = gridView.getCheckedItemPositions();
                        for (int i3 = checkedItemPositions2.size() - 1; i3 >= 0; i3--) {
                            if (checkedItemPositions2.valueAt(i3)) {
                                shareList.add(FileProvider.getUriForFile(VideoFragment.this.activity, VideoFragment.this.activity.getPackageName() + ".provider", new File((String) gridView.getItemAtPosition(checkedItemPositions2.keyAt(i3)))));
                            }
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Intent intent = new Intent();
                            intent.setType("video/*");
                            // A single URI goes out as ACTION_SEND with one stream extra; any
                            // other count, zero included, goes out as ACTION_SEND_MULTIPLE with
                            // the whole list.
                            if (shareList.size() == 1) {
                                intent.setAction(Intent.ACTION_SEND);
                                intent.putExtra(Intent.EXTRA_STREAM, shareList.get(0));
                            } else {
                                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareList);
                            }
                            // The selection mode is not finished after sharing, so the checked
                            // items stay selected when the chooser returns.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            VideoFragment.this.startActivity(Intent.createChooser(intent, "Share Video(s) Via"));
                        } else {
                            ArrayList<Uri> imageUris = new ArrayList<>();
                            SparseBooleanArray checkedItemPositions22 = gridView.getCheckedItemPositions();
                            for (int i5 = checkedItemPositions22.size() - 1; i5 >= 0; i5--) {
                                if (checkedItemPositions22.valueAt(i5)) {
                                    File file = new File((String) gridView.getItemAtPosition(checkedItemPositions22.keyAt(i5)));
                                    imageUris.add(Uri.parse("file://" + file.getAbsolutePath()));
                                }
                            }
                            Intent intent2 = new Intent();
                            intent2.setType("video/*");
                            if (imageUris.size() == 1) {
                                intent2.setAction(Intent.ACTION_SEND);
                                intent2.putExtra(Intent.EXTRA_STREAM, imageUris.get(0));
                            } else {
                                intent2.setAction(Intent.ACTION_SEND_MULTIPLE);
                                intent2.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                            }
                            VideoFragment.this.startActivity(Intent.createChooser(intent2, "Share Video(s) Via"));
                        }
                        return true;
                    }
                    // The notice dialog holds a "don't show again" checkbox that starts unticked
                    // on every delete.
                    View inflate2 = LayoutInflater.from(activity).inflate(R.layout.multi_delete_notice, null);
                    TextView tvNotice = inflate2.findViewById(R.id.notice_text);
                    final AppCompatCheckBox checkBox = inflate2.findViewById(R.id.notice_checkbox);
                    checkBox.setChecked(false);
                    checkBox.setTextColor(tvNotice.getCurrentTextColor());
                    final SharedPreferences prefs = activity.getSharedPreferences("psLite_show_notice_video", Context.MODE_PRIVATE);
                    // The preference defaults to true, so the confirmation dialog appears until
                    // the user ticks the box and confirms once.
                    if (prefs.getBoolean("psLite_show_notice_video", true)) {
                        // Not cancelable, so the dialog only closes through Yes, which deletes, or
                        // Nope, which just ends the selection mode.
                        AlertDialog dialog = new AlertDialog.Builder(activity).setView(inflate2).setCancelable(false).setPositiveButton("Yes", new DeleteConfirmListener(checkBox, prefs, actionMode)).setNegativeButton("Nope", new CancelClickListener(actionMode)).create();
                        dialog.show();
                    } else {
                        // Notice turned off: the checked files are deleted at once without asking.
                        SparseBooleanArray checkedItemPositions3 = gridView.getCheckedItemPositions();
                        for (int i6 = checkedItemPositions3.size() - 1; i6 >= 0; i6--) {
                            if (checkedItemPositions3.valueAt(i6)) {
                                String str = (String) gridView.getItemAtPosition(checkedItemPositions3.keyAt(i6));
                                File file2 = new File(str);
                                try {
                                    // Only existing regular files are touched, and the adapter
                                    // drops the path whatever delete returns.
                                    if (file2.exists() && file2.isFile()) {
                                        file2.delete();
                                        adapter.remove(str);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                        actionMode.finish();
                        // The rescan replaces the adapter entirely, so the list then reflects what
                        // is actually left on disk.
                        reloadVideos();
                    }
                    return true;
                }
                // Toggle: if every item is checked, all are unchecked, otherwise all are checked.
                // With 5 items and 3 checked, all 5 become checked; with 5 of 5 checked, none
                // remain.
                if (gridView.getCount() == gridView.getCheckedItemCount()) {
                    int count = gridView.getCount();
                    for (int i4 = 0; i4 < count; i4++) {
                        gridView.setItemChecked(i4, false);
                    }
                } else {
                    int count2 = gridView.getCount();
                    for (int i7 = 0; i7 < count2; i7++) {
                        gridView.setItemChecked(i7, true);
                    }
                }
                return true;
            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                actionMode.getMenuInflater().inflate(R.menu.cab, menu);
                // Kept in a static field so onPause and reloadVideos can finish the mode from outside
                // this listener.
                VideoFragment.actionMode = actionMode;
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                // The flags are cleared before the unchecking below, so the check-change callbacks
                // it triggers see no active mode.
                selectionActive = false;
                VideoFragment.actionMode = null;
                // With no adapter or an empty path list the method returns early and leaves the
                // grid's check states as they are.
                if (adapter == null) {
                    return;
                }
                if (adapter.getPaths() == null) {
                    return;
                }
                if (adapter.getPaths().size() <= 0) {
                    return;
                }
                SparseBooleanArray checkedItemPositions = gridView.getCheckedItemPositions();
                for (int i = checkedItemPositions.size() - 1; i >= 0; i--) {
                    if (checkedItemPositions.valueAt(i)) {
                        DebugLog.log("Position", checkedItemPositions.valueAt(i) + " KEY: " + checkedItemPositions.keyAt(i));
                        gridView.setItemChecked(checkedItemPositions.keyAt(i), false);
                    }
                }
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
                // The action bar title shows how many items are checked.
                actionMode.setTitle("" + gridView.getCheckedItemCount());
                // Keeps the adapter's own selection array in step with the grid; the bound test
                // skips positions past the adapter's item count.
                if (position < adapter.getCount() && adapter.getSelectedStates().get(position) != checked) adapter.toggleSelection(position);
                // False while the mode is ending: onDestroyActionMode drops actionMode before its
                // unchecking reports here.
                selectionActive = VideoFragment.actionMode != null;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // Returning false tells the framework the menu was left unchanged.
                return false;
            }

            // Dialog button that ends the selection mode without touching any file.
            class CancelClickListener implements DialogInterface.OnClickListener {
                private final ActionMode mode;

                CancelClickListener(ActionMode mode) {
                    this.mode = mode;
                }

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    mode.finish();
                }
            }

            // Dialog button that deletes every checked file, stores the checkbox choice, ends the
            // mode and rescans.
            class DeleteConfirmListener implements DialogInterface.OnClickListener {
                private final AppCompatCheckBox checkBox;
                private final SharedPreferences prefs;
                private final ActionMode mode;

                DeleteConfirmListener(AppCompatCheckBox checkBox, SharedPreferences prefs, ActionMode mode) {
                    this.checkBox = checkBox;
                    this.prefs = prefs;
                    this.mode = mode;
                }

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    SparseBooleanArray checkedItemPositions = gridView.getCheckedItemPositions();
                    for (int i2 = checkedItemPositions.size() - 1; i2 >= 0; i2--) {
                        if (checkedItemPositions.valueAt(i2)) {
                            String str = (String) gridView.getItemAtPosition(checkedItemPositions.keyAt(i2));
                            File file = new File(str);
                            try {
                                if (file.exists() && file.isFile()) {
                                    file.delete();
                                    adapter.remove(str);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The preference is written only on confirmation, so ticking the box and then
                    // pressing Nope keeps the notice on.
                    if (checkBox.isChecked()) {
                        prefs.edit().putBoolean("psLite_show_notice_video", false).apply();
                    }
                    Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                    mode.finish();
                    reloadVideos();
                }
            }
        });
        return inflate;
    }

    // Re-checks the storage permission and restores the grid's scroll state
    @Override
    public void onResume() {
        super.onResume();
        // The activity reference is refreshed from the singleton each time and cast to
        // AppCompatActivity for the permission helpers.
        activity = PsLiteActivity.getInstance();
        // Without storage permission the splash screen is opened and the saved scroll position is
        // not restored.
        if (!StatusUtils.hasStoragePermission((AppCompatActivity)activity)) {
            StatusUtils.openSplash((AppCompatActivity)activity);
        } else {
            if (gridView != null && savedListState != null) {
                gridView.onRestoreInstanceState(savedListState);
            }
        }
        Log.d("", "OnResume() called PsLite VideoFrag");
    }

    // Leaves selection mode and remembers the grid's scroll state
    @Override
    public void onPause() {
        if (actionMode != null) {
            actionMode.finish();
        }
        // Assumes onCreateView has run, since gridView is dereferenced without a null check.
        savedListState = gridView.onSaveInstanceState();
        super.onPause();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The host is taken from PsLiteActivity's singleton rather than from the fragment's
        // attachment.
        this.activity = PsLiteActivity.getInstance();
    }

    /**
     * Needs a live view, because it looks the grid and refresh layout up through getView.
     */
    private void reloadVideos() {

        selectionActive = false;
        if (actionMode != null) {
            actionMode.finish();
        }

        SwipeRefreshLayout pullToRefresh = getView().findViewById(com.statussaverteam.statussaver.R.id.ref);
        GridView gv = getView().findViewById(R.id.gridview);
        // The old task checks isCancelled after each file and, cancelled, never reaches
        // onPostExecute: no path reaches its adapter and its spinner is turned off here. The new
        // task's onPreExecute turns it on again until the listing is in.
        loadTask.cancel(true);
        pullToRefresh.setRefreshing(false);
        // A new adapter is installed rather than clearing the old one, so paths the cancelled task
        // might still hold never reach the grid.
        adapter = new VideoAdapter(activity);
        gv.setAdapter(adapter);
        loadTask = new LoadVideosTask(VideoFragment.this, pullToRefresh, adapter);
        loadTask.execute();

    }

    /**
     * Static nested task; everything it uses is passed in through the constructor, so it holds no
     * implicit reference to the fragment.
     */
    public static class LoadVideosTask extends AsyncTask<Void, Void, Void> {

        private final VideoFragment owner;
        SwipeRefreshLayout refreshLayout;
        VideoAdapter adapter;
        /**
         * Filled on the background thread and read only in onPostExecute on the main thread, so
         * the adapter is never touched off the UI thread.
         */
        private final ArrayList<String> found = new ArrayList<>();

        public LoadVideosTask(VideoFragment videoFragment, SwipeRefreshLayout pullToRefresh, VideoAdapter adapter) {
            owner = videoFragment;
            refreshLayout = pullToRefresh;
            this.adapter = adapter;
        }

        @Override
        protected Void doInBackground(Void... voidArr) {

            // listFiles returns null when the folder is missing, is not a directory or cannot be
            // read, and both tests below handle that case.
            File[] listFiles = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/parallel_lite/0/WhatsApp/Media/.Statuses").listFiles();

            if (listFiles != null && listFiles.length >= 1) {
                // Newest files come first, using the Commons IO comparator that orders by
                // last-modified time in reverse.
                Arrays.sort(listFiles, org.apache.commons.io.comparator.LastModifiedFileComparator.LASTMODIFIED_REVERSE);
                Log.d("", "Sorted Array");
            }
            if (listFiles != null) {
                for (File file : listFiles) {
                    // Only files that StatusUtils.isVideo accepts are kept, and a cancel request
                    // is checked after each file so a reload stops the scan early.
                    if (StatusUtils.isVideo(file)) {
                        found.add(file.getAbsolutePath());
                    }
                    if (isCancelled()) {
                        break;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Runs on the main thread once every path has been listed.
            for (String path : found) adapter.add(path);
            adapter.notifyDataSetChanged();
            // Stops the spinner that onPreExecute started, but only if it is still showing.
            if (refreshLayout != null && refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the calling thread before the background work starts, so the adapter is
            // already empty when the files are added.
            adapter.clear();
            refreshLayout.setRefreshing(true);
            super.onPreExecute();
        }

    }

    /**
     * Tapping an item opens VideoPlayer with the adapter's full path list and the tapped position,
     * so the player can move between videos; request code 101 leads back to onActivityResult.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            try {
                // The interstitial is shown only when the host activity is a MainActivity.
                if (activity instanceof MainActivity) {
                    DebugLog.log("Yes", "Done");
                    ((MainActivity) activity).showInterstitialAd();

                }
                Intent intent = new Intent(activity, VideoPlayer.class);
                intent.putExtra("list", adapter.getPaths());
                intent.putExtra("position", position);
                startActivityForResult(intent, 101);
            } catch (Throwable th) {
                // Any throwable from the block is replaced by a NoClassDefFoundError that keeps
                // only the original message.
                throw new NoClassDefFoundError(th.getMessage());
            }

        }
    };
}
