/*
 * Shows the video files found in one fixed folder under external storage as a grid, and lets the
 * user play, share, save or delete them. MediaScanTask lists the folder on a background thread,
 * newest first, and hands the paths to a VideoAdapter on the UI thread. A tap opens VideoPlayer
 * with the whole path list. A long press starts a contextual action mode whose menu acts on the
 * checked positions. reloadVideos swaps in a fresh adapter and task; it runs on swipe-to-refresh,
 * after a delete, and when the player returns RESULT_OK. The static fields hold the selection
 * flag, the live action mode and the grid scroll state, so each has one value shared by every
 * instance.
 */
package com.selletor.statusimages;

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
import android.support.design.widget.Snackbar;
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
import com.selletor.gsmarea.stock.GBActivity;
import com.selletor.gsmarea.stock.core.MainActivity;
import com.selletor.gsmarea.viewers.VideoPlayer;
import com.selletor.utils.DebugLog;
import com.selletor.utils.StatusUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class VideoListFragment extends Fragment {

    /**
     * Set from onItemCheckedStateChanged while a mode is live; reset to false on view creation, in
     * reloadVideos and in onDestroyActionMode.
     */
    public static boolean selectionActive;
    /**
     * Captured in onPause and handed back to the grid in onResume; being static, it outlives this
     * fragment instance.
     */
    public static Parcelable savedListState;
    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode, so onPause and
     * reloadVideos can end a selection that is still open.
     */
    public static ActionMode actionMode;
    /**
     * Taken from GBActivity.getInstance() in onCreate and again in each onResume; onCreateView
     * builds the adapter and StatusUtils with it, so onCreate must have run first.
     */
    private Activity activity;
    private GridView gridView;
    private VideoAdapter adapter;
    private StatusUtils storageUtils;
    private SwipeRefreshLayout refreshLayout;
    /**
     * The scan feeding the current adapter; reloadVideos cancels it before starting its
     * replacement.
     */
    private MediaScanTask mediaScanTask;

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
            try {
                // The interstitial is shown only when the host activity is a MainActivity; other
                // hosts go straight to the player.
                if (activity instanceof MainActivity) {
                    DebugLog.log("Yes", "Done");
                    ((MainActivity) activity).showInterstitialAd();
                }
                Intent intent = new Intent(activity, VideoPlayer.class);
                // The full path list goes along with the tapped index, so the player opens at that
                // item; a RESULT_OK for request 101 reloads the grid in onActivityResult.
                intent.putExtra("list", adapter.getPaths());
                intent.putExtra("position", pos);
                startActivityForResult(intent, 101);
            } catch (Throwable e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
    };



    @Override
    public void onResume() {
        super.onResume();

        activity = GBActivity.getInstance();

        // Without storage permission the splash is opened and no scroll state is restored.
        if (!StatusUtils.hasStoragePermission((AppCompatActivity) activity)) {
            StatusUtils.openSplash((AppCompatActivity) activity);
        } else {
            // gridView is null before the first onCreateView, and savedListState is null until the
            // first onPause.
            if (gridView != null && savedListState != null) {
                gridView.onRestoreInstanceState(savedListState);
            }
        }
        Log.d("", "OnResume() called GB VideoFrag");
    }

    @Override
    public void onPause() {
        // Finishing the mode first runs onDestroyActionMode, which unchecks every item before the
        // scroll state is saved.
        if (actionMode != null) {
            actionMode.finish();
        }

        savedListState = gridView.onSaveInstanceState();
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup containers, Bundle savedInstance) {
        View view = inflater.inflate(com.statussaverteam.statussaver.R.layout.vimo, containers, false);
        // Cleared here because the static value may still hold a previous instance's selection.
        selectionActive = false;
        storageUtils = new StatusUtils(activity);
        gridView = view.findViewById(com.statussaverteam.statussaver.R.id.gridview);
        refreshLayout = view.findViewById(com.statussaverteam.statussaver.R.id.ref);
        // The colours are given as resource ids, accent first, then primary.
        refreshLayout.setColorScheme(com.statussaverteam.statussaver.R.color.colorAccent, com.statussaverteam.statussaver.R.color.colorPrimary);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadVideos();
            }
        });
        // Same adapter-and-task setup as reloadVideos, with no earlier task to cancel.
        adapter = new VideoAdapter(activity);
        gridView.setAdapter(adapter);
        mediaScanTask = new MediaScanTask(this, refreshLayout, adapter);
        mediaScanTask.execute();

        gridView.setOnItemClickListener(itemClickListener);
        // In modal multiple choice a long press starts the action mode, and taps then toggle
        // checks instead of reaching itemClickListener.
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The title is the live count; with three items checked it reads "3".
                mode.setTitle("" + gridView.getCheckedItemCount());
                // The adapter's selection is flipped only when it disagrees with the grid, so
                // repeated reports never undo it; positions at or past getCount() are skipped.
                if (position < adapter.getCount() && adapter.getSelectedStates().get(position) != checked) adapter.toggleSelection(position);
                // False while the mode is ending: onDestroyActionMode drops actionMode before its
                // unchecking reports here.
                selectionActive = actionMode != null;

                // Any change of selection dismisses a snackbar that is showing.
                Snackbar snackbar = GBActivity.getSnackbar();

                if (snackbar != null && snackbar.isShown()) {
                    snackbar.dismiss();
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                actionMode.getMenuInflater().inflate(com.statussaverteam.statussaver.R.menu.cab, menu);
                // Kept in the static field so onPause and reloadVideos can finish this mode.
                VideoListFragment.actionMode = actionMode;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // False tells the framework the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {

                switch (item.getItemId()) {
                    case com.statussaverteam.statussaver.R.id.repost:

                        ArrayList<Uri> uriList = new ArrayList<Uri>();
                        // The array also holds positions that were unchecked again, with value
                        // false, hence the valueAt test.
                        SparseBooleanArray checked = gridView.getCheckedItemPositions();
                        for (int i = checked.size() - 1; i >= 0; i--) {
                            if (checked.valueAt(i)) {
                                File chatFile = new File((String) gridView.getItemAtPosition(checked.keyAt(i)));
                                // getUriForFile throws IllegalArgumentException when no
                                // FileProvider with this authority is declared or the file lies
                                // outside its configured paths.
                                Uri fileUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", chatFile);

                                uriList.add(fileUri);
                            }
                        }

                        // Content URIs are shared on Android N and later, plain file URIs before
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Intent share = new Intent();
                            share.setType("video/*");
                            // One URI is sent as a single EXTRA_STREAM with ACTION_SEND; two or
                            // more go as a list with ACTION_SEND_MULTIPLE.
                            if (uriList.size() == 1) {
                                share.setAction(Intent.ACTION_SEND);
                                share.putExtra(Intent.EXTRA_STREAM, uriList.get(0));
                            } else {
                                share.setAction(Intent.ACTION_SEND_MULTIPLE);
                                share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                            }
                            share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            VideoListFragment.this.startActivity(Intent.createChooser(share, "Share Video(s) Via"));
                        } else {
                            ArrayList<Uri> uris = new ArrayList<Uri>();
                            SparseBooleanArray chk = gridView.getCheckedItemPositions();
                            for (int i = chk.size() - 1; i >= 0; i--) {
                                if (chk.valueAt(i)) {
                                    String name = (String) gridView.getItemAtPosition(chk.keyAt(i));
                                    File file = new File(name);
                                    uris.add(Uri.parse("file://" + file.getAbsolutePath()));
                                }
                            }
                            Intent share = new Intent();
                            share.setType("video/*");
                            if (uris.size() == 1) {
                                share.setAction(Intent.ACTION_SEND);
                                share.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                            } else {
                                share.setAction(Intent.ACTION_SEND_MULTIPLE);
                                share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                            }
                            VideoListFragment.this.startActivity(Intent.createChooser(share, "Share Video(s) Via"));
                        }
                        // The mode is not finished, so the selection is still shown when the user
                        // returns from the chooser.
                        return true;

                    case com.statussaverteam.statussaver.R.id.save:
                        SparseBooleanArray checkedItems = gridView.getCheckedItemPositions();
                        for (int i = checkedItems.size() - 1; i >= 0; i--) {
                            if (checkedItems.valueAt(i)) {
                                //User selected items
                                File file = new File((String) gridView.getItemAtPosition(checkedItems.keyAt(i)));
                                // Each checked file is handed to StatusUtils.saveToGallery; the
                                // toast follows whatever each call does.
                                StatusUtils.saveToGallery(file);

                            }
                        }
                        Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                        // Ending the mode lets onDestroyActionMode clear the checks.
                        mode.finish();
                        return true;

                    case com.statussaverteam.statussaver.R.id.delete:
                        final View noticeView = LayoutInflater.from(activity).inflate(com.statussaverteam.statussaver.R.layout.multi_delete_notice, null);
                        TextView noticeText = noticeView.findViewById(com.statussaverteam.statussaver.R.id.notice_text);
                        AppCompatCheckBox checkbox = noticeView.findViewById(com.statussaverteam.statussaver.R.id.notice_checkbox);

                        // The box starts unticked each time, and its text takes the notice text's
                        // colour.
                        checkbox.setChecked(false);
                        checkbox.setTextColor(noticeText.getCurrentTextColor());

                        // The preferences file and the key share one name; the default of true
                        // shows the notice until a confirmed delete is made with the box ticked.
                        final SharedPreferences preferences = activity.getSharedPreferences("gb_show_notice_video", Context.MODE_PRIVATE);
                        final boolean showNotice = preferences.getBoolean("gb_show_notice_video", true);

                        if (showNotice) {
                            // Not cancellable, so only the two buttons close it, and each listener
                            // finishes the mode.
                            new AlertDialog.Builder(activity)
                                    .setView(noticeView)
                                    .setCancelable(false)
                                    .setPositiveButton("Yes", new ConfirmDeleteListener(checkbox, preferences, mode))
                                    .setNegativeButton("Nope", new CancelDeleteListener(mode))
                                    .create()
                            .show();
                        } else {
                            SparseBooleanArray selected = gridView.getCheckedItemPositions();
                            // Positions run from highest to lowest, so if removing an entry shifts
                            // the later ones, the positions still to visit keep their items.
                            for (int i = selected.size() - 1; i >= 0; i--) {
                                if (selected.valueAt(i)) {
                                    String selectedItem = (String) gridView.getItemAtPosition(selected.keyAt(i));

                                    File entry = new File(selectedItem);

                                    try {
                                        // Only an existing regular file is deleted and then
                                        // removed from the adapter; a missing path or a directory
                                        // is left alone.
                                        if (entry.exists() && entry.isFile()) {
                                            entry.delete();
                                            adapter.remove(selectedItem);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                            mode.finish();
                            // The mode is finished before the rescan, and reloadVideos rebuilds
                            // the grid from what is left in the folder.
                            reloadVideos();
                        }
                        return true;

                    case com.statussaverteam.statussaver.R.id.chk_unchk:
                        // Select-all toggles: if every item is checked all are unchecked, else all
                        // are checked; with 5 items and 3 checked, all 5 become checked.
                        // Unchecking the last item makes the framework end the modal action mode.
                        if (gridView.getCount() == gridView.getCheckedItemCount()) {
                            final int dataCount = gridView.getCount();
                            for (int i = 0; i < dataCount; i++) {
                                gridView.setItemChecked(i, false);
                            }

                        } else {
                            final int dataCount = gridView.getCount();
                            for (int i = 0; i < dataCount; i++) {
                                gridView.setItemChecked(i, true);
                            }
                        }
                        return true;
                }
                // Items not handled above leave the click to the framework.
                return false;
            }

            // Runs the delete behind the notice dialog, holding the dialog's checkbox, the
            // preferences and the mode to finish.
            class ConfirmDeleteListener implements DialogInterface.OnClickListener {

                private final AppCompatCheckBox checkBox;
                private final SharedPreferences preferences;
                private final ActionMode actionMode;

                ConfirmDeleteListener(final AppCompatCheckBox checkbox, final SharedPreferences preferences, final ActionMode actionMode) {
                    this.checkBox = checkbox;
                    this.preferences = preferences;
                    this.actionMode = actionMode;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SparseBooleanArray selected = gridView.getCheckedItemPositions();
                    for (int i = selected.size() - 1; i >= 0; i--) {
                        if (selected.valueAt(i)) {
                            String selectedItem = (String) gridView.getItemAtPosition(selected.keyAt(i));
                            File file = new File(selectedItem);
                            try {
                                if (file.exists() && file.isFile()) {
                                    file.delete();
                                    adapter.remove(selectedItem);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // The notice is turned off only when the box is ticked; apply() writes the
                    // change in the background.
                    if (checkBox.isChecked()) {
                        preferences.edit().putBoolean("gb_show_notice_video", false).apply();
                    }
                    Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                    // As in the no-notice path, the mode ends before the rescan.
                    actionMode.finish();
                    reloadVideos();
                }
            }

            // Cancelling only ends the mode; no file or adapter entry is touched.
            class CancelDeleteListener implements DialogInterface.OnClickListener {

                private final ActionMode actionMode;

                CancelDeleteListener(final ActionMode actionMode) {
                    this.actionMode = actionMode;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    actionMode.finish();
                }
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                selectionActive = false;
                // Cleared here so a later onPause or reloadVideos does not finish this mode again.
                actionMode = null;
                // Checks are cleared only while the adapter holds at least one path.
                if (adapter != null && (adapter.getPaths() != null && adapter.getPaths().size() > 0)) {

                    SparseBooleanArray positions = gridView.getCheckedItemPositions();
                    for (int i = positions.size() - 1; i >= 0; i--) {
                        if (positions.valueAt(i)) {
                            DebugLog.log("Position", positions.valueAt(i) + " KEY: " + positions.keyAt(i));
                            // Every checked position is unchecked, so the next mode starts with
                            // none.
                            gridView.setItemChecked(positions.keyAt(i), false);
                        }
                    }
                }
            }

        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK reloads; the request code is not compared.
        if (resultCode == Activity.RESULT_OK) {
            reloadVideos();
        }
    }

    private void reloadVideos() {
        selectionActive = false;

        if (actionMode != null) {
            actionMode.finish();
        }
        // Views are found through getView(), which is non-null only while this fragment's view
        // exists.
        SwipeRefreshLayout refreshLayout = getView().findViewById(com.statussaverteam.statussaver.R.id.ref);
        GridView gridView = getView().findViewById(com.statussaverteam.statussaver.R.id.gridview);

        // Each reload gets a new adapter and task. A cancelled task stops after the file it is
        // on and hands its paths to no adapter.
        mediaScanTask.cancel(true);
        // A cancelled AsyncTask skips onPostExecute, so the old task never clears the indicator.
        // It is reset here, and the new task's onPreExecute sets it until the listing is in.
        refreshLayout.setRefreshing(false);
        // A fresh adapter is used, so entries of the old one never mix with the new listing.
        adapter = new VideoAdapter(activity);
        gridView.setAdapter(adapter);
        mediaScanTask = new MediaScanTask(this, refreshLayout, adapter);
        mediaScanTask.execute();
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        activity = GBActivity.getInstance();
    }

    /**
     * Lists the folder on a background thread and fills the adapter it was given once listing
     * ends.
     */
    public static class MediaScanTask extends AsyncTask<Void, String, Void> {

        private final VideoListFragment videoFragment;
        SwipeRefreshLayout refreshLayout;
        VideoAdapter adapter;
        /**
         * Filled only in doInBackground and read only in onPostExecute; AsyncTask makes the
         * background writes visible to the UI thread.
         */
        private final ArrayList<String> found = new ArrayList<>();

        public MediaScanTask(final VideoListFragment videoFragment, final SwipeRefreshLayout refreshLayout, VideoAdapter adapter) {
            this.videoFragment = videoFragment;
            this.refreshLayout = refreshLayout;
            this.adapter = adapter;
        }

        @Override
        protected void onPreExecute() {
            // The adapter is emptied and the spinner started on the UI thread before listing
            // begins.
            adapter.clear();
            refreshLayout.setRefreshing(true);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The folder is a fixed hidden directory under the external storage root.
            File f = new File(new StringBuffer()
                    .append(Environment.getExternalStorageDirectory().getAbsolutePath())
                    .append("/GBWhatsApp/Media/.Statuses/").toString());
            // listFiles returns null when the path is not a readable directory, and the code then
            // lists nothing.
            final File[] files = f.listFiles();
            if (files != null && files.length >= 1) {
                // Newest first: files modified at times 10, 30 and 20 end up in the order 30, 20,
                // 10.
                Arrays.sort(files, org.apache.commons.io.comparator.LastModifiedFileComparator.LASTMODIFIED_REVERSE);
                Log.d("", "Sorted Array");
            }
            if (files != null) {
                for (final File file : files) {
                    // Only files StatusUtils.isVideo accepts are kept, in sorted order.
                    if (StatusUtils.isVideo(file)) {
                        found.add(file.getAbsolutePath());
                    }
                    // Cancellation is checked after each file.
                    if (isCancelled()) {
                        break;
                    }
                }
            }
            // Void task; the paths travel in found, not in the result.
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Paths are listed in the background and added here, on the UI thread, so the grid
            // learns of them all in one refresh.
            for (String path : found) adapter.add(path);
            adapter.notifyDataSetChanged();
            // The spinner is stopped only if still running; a cancelled task never gets here.
            if (refreshLayout != null) {
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }
            super.onPostExecute(aVoid);
        }
    }
}
