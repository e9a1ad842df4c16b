/*
 * Lists the status videos from a fixed folder under external storage in a grid, newest first.
 * LoadVideosTask reads the folder off the UI thread and fills the adapter only once the whole
 * listing is in. A tap opens VideoPlayer with every listed path. A long press starts an action
 * mode that saves, selects or unselects all, deletes or shares the checked videos. Deleting,
 * swipe-to-refresh and an OK result from the player all go through reloadVideos, which ends any
 * action mode, cancels the running task and loads into a fresh adapter. The static selection and
 * scroll fields are shared by every instance of this fragment.
 */
package com.selletor.business.video;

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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.selletor.adapter.VideoAdapter;
import com.selletor.gsmarea.stock.BusinessActivity;
import com.selletor.gsmarea.viewers.VideoPlayer;
import com.selletor.utils.DebugLog;
import com.selletor.utils.StatusUtils;
import com.statussaverteam.statussaver.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class BusinessVideoFragment extends Fragment {

    /**
     * Scroll and position state saved by onPause and reapplied by onResume; being static, it
     * outlives this fragment instance.
     */
    public static Parcelable savedListState;
    /**
     * True only while an action mode is open; it is reset by onCreateView, reloadVideos and
     * onDestroyActionMode.
     */
    public static boolean isSelecting;
    /**
     * The open contextual action mode, set by onCreateActionMode and nulled by
     * onDestroyActionMode, so reloadVideos and onPause can end it from outside the listener.
     */
    public static ActionMode actionMode;
    private SwipeRefreshLayout refreshLayout;
    private VideoAdapter adapter;
    private StatusUtils fileUtils;
    private Activity activity;
    private GridView gridView;
    private LoadVideosTask loadTask;

    /**
     * Sends the adapter's full path list and the tapped index, so the player can move between
     * videos. Request code 101 routes the player's result back to onActivityResult.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
            try {
                Intent startPlayer = new Intent(activity, VideoPlayer.class);
                startPlayer.putExtra("list", adapter.getPaths());
                startPlayer.putExtra("position", pos);
                startActivityForResult(startPlayer, 101);
            } catch (Throwable error) {
                // Any failure while building or starting the intent is rethrown as
                // NoClassDefFoundError carrying the original message.
                throw new NoClassDefFoundError(error.getMessage());
            }
        }
    };

    /**
     * Runs on the UI thread and needs a created view, since it looks up the grid and refresh
     * layout through getView().
     */
    private void reloadVideos() {
        // cancel selection on refresh
        isSelecting = false;
        // Ending the mode first runs onDestroyActionMode, which unchecks the items while the old
        // adapter is still attached.
        if (actionMode != null) {
            actionMode.finish();
        }
        final SwipeRefreshLayout refreshLayout = getView().findViewById(R.id.ref);
        final GridView gridView = getView().findViewById(R.id.gridview);
        // The previous task still holds the old adapter and checks isCancelled() after each file;
        // cancelled, it never reaches onPostExecute, so it fills no list and its spinner is
        // turned off here. The new task's onPreExecute turns it on until the listing is in.
        loadTask.cancel(true);
        refreshLayout.setRefreshing(false);
        // A new adapter rather than a cleared one, so the cancelled task's late writes can only
        // reach the old adapter.
        adapter = new VideoAdapter(activity);
        gridView.setAdapter(adapter);
        loadTask = new LoadVideosTask(this, refreshLayout, adapter);
        loadTask.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity is fetched again here, so this fragment follows the current
        // BusinessActivity instance rather than the one it was created with.
        activity = BusinessActivity.getInstance();
        final AppCompatActivity _activity = (AppCompatActivity) activity;
        // Without storage permission the splash screen is opened and no scroll state is restored.
        if (!StatusUtils.hasStoragePermission(_activity)) {
            StatusUtils.openSplash(_activity);
        } else if (gridView != null && savedListState != null) {
            gridView.onRestoreInstanceState(savedListState);
        }
        Log.d("", "OnResume() called Business VideoFrag");
    }

    @Override
    public void onPause() {
        if (actionMode != null) {
            actionMode.finish();
        }
        // Saved after the action mode ends, so the stored state holds no open selection.
        savedListState = gridView.onSaveInstanceState();
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup groupOfViews, Bundle aBundle) {
        View view = inflater.inflate(R.layout.vimo, groupOfViews, false);
        isSelecting = false;
        // The activity is taken from onCreate, which runs before this method, so the utilities and
        // adapter get a non-null context.
        fileUtils = new StatusUtils(activity);
        gridView = view.findViewById(R.id.gridview);
        refreshLayout = view.findViewById(R.id.ref);
        refreshLayout.setColorScheme(R.color.colorAccent, R.color.colorPrimary);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadVideos();
            }
        });
        adapter = new VideoAdapter(activity);
        gridView.setAdapter(adapter);
        // The first load starts here; later loads go through reloadVideos.
        loadTask = new LoadVideosTask(this, refreshLayout, adapter);
        loadTask.execute();
        gridView.setOnItemClickListener(itemClickListener);
        // Multiple-modal choice means a long press checks an item and opens the action mode
        // handled by the listener below.
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.cab, menu);
                actionMode = mode;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // Returning false tells the framework the menu was not changed, as nothing here
                // depends on the selection.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                File file;
                switch (item.getItemId()) {
                    case R.id.save: {
                        // Checked positions are read from the highest down. The array can keep
                        // entries whose value is false, which is why valueAt is tested before each
                        // use.
                        SparseBooleanArray checkedItemPositions = gridView.getCheckedItemPositions();
                        int i = checkedItemPositions.size() - 1;
                        String path;
                        while (i >= 0) {
                            if (checkedItemPositions.valueAt(i)) {
                                path = (String) gridView.getItemAtPosition(checkedItemPositions.keyAt(i));
                                file = new File(path);
                                StatusUtils.saveToGallery(file);
                            }
                            i--;
                        }
                        Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                        mode.finish();
                        return true;
                    }
                    case R.id.chk_unchk: {
                        // Works as a toggle. With 5 items and 3 checked, the counts differ, so all
                        // 5 become checked; pressed again with 5 of 5 checked, all are unchecked.
                        if (gridView.getCount() == gridView.getCheckedItemCount()) {
                            for (int i = 0; i < gridView.getCount(); i = i + 1) {
                                gridView.setItemChecked(i, false);
                            }
                        } else {
                            for (int i = 0; i < gridView.getCount(); i = i + 1) {
                                gridView.setItemChecked(i, true);
                            }
                        }
                        return true;
                    }
                    case R.id.delete: {
                        LayoutInflater inflater = LayoutInflater.from(activity);
                        View view = inflater.inflate(R.layout.multi_delete_notice, null);
                        TextView text = view.findViewById(R.id.notice_text);
                        final AppCompatCheckBox checkBox = view.findViewById(R.id.notice_checkbox);
                        checkBox.setChecked(false);
                        checkBox.setTextColor(text.getCurrentTextColor());
                        // The notice stays on until the user ticks the checkbox in the dialog and
                        // confirms. DeleteClickListener then stores false under this key.
                        final SharedPreferences prefs = activity.getSharedPreferences("business_show_notice_video", Context.MODE_PRIVATE);
                        final boolean should_show = prefs.getBoolean("business_show_notice_video", true);
                        if (should_show) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            // The dialog cannot be dismissed by back or by an outside tap, so the
                            // mode is ended by one of the two buttons.
                            builder.setView(view).setCancelable(false)
                                    .setPositiveButton("Yes", new DeleteClickListener(checkBox, prefs, mode))
                                    .setNegativeButton("Nope", new CancelClickListener(mode))
                                    .create()
                                    .show();
                        } else {
                            // Without the notice, this deletes at once, in the same way as
                            // DeleteClickListener. Going from the highest checked position down
                            // means any entry removed from the adapter sits above every position
                            // still to be read.
                            SparseBooleanArray checkedItems = gridView.getCheckedItemPositions();
                            int i = checkedItems.size() - 1;
                            String path;
                            while (i >= 0) {
                                if (checkedItems.valueAt(i)) {
                                    path = (String) gridView.getItemAtPosition(checkedItems.keyAt(i));
                                    file = new File(path);
                                    try {
                                        // Only existing regular files are deleted and removed from
                                        // the adapter; a path that vanished or is a folder is
                                        // skipped. Failures are only printed, so the loop goes on
                                        // with the rest.
                                        if (file.exists() && file.isFile()) {
                                            file.delete();
                                            adapter.remove(path);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                i--;
                            }
                            Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                            mode.finish();
                            // The reload lists the folder again after the deletions, so the grid
                            // shows only files that remain.
                            reloadVideos();
                        }
                        return true;
                    }

                    case R.id.repost: {
                        ArrayList<Uri> files = new ArrayList<>();
                        final SparseBooleanArray checked;
                        int len;
                        String path;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            checked = gridView.getCheckedItemPositions();
                            len = checked.size() - 1;
                            while (len >= 0) {
                                if (checked.valueAt(len)) {
                                    path = (String) gridView.getItemAtPosition(checked.keyAt(len));
                                    file = new File(path);
                                    Uri cUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
                                    files.add(cUri);
                                }
                                len--;
                            }
                            final String type = "video/*";
                            Intent share = new Intent();
                            share.setType(type);
                            // One checked video is sent as a single stream with ACTION_SEND. Two
                            // or more, for example 3, go as a list with ACTION_SEND_MULTIPLE. With
                            // nothing checked the list is empty and the multiple form is used.
                            if (files.size() == 1) {
                                share.setAction(Intent.ACTION_SEND);
                                share.putExtra(Intent.EXTRA_STREAM, files.get(0));
                            } else {
                                share.setAction(Intent.ACTION_SEND_MULTIPLE);
                                share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                            }
                            share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(Intent.createChooser(share, "Share Video(s) Via"));
                        } else {
                            ArrayList<Uri> uris = new ArrayList<>();
                            checked = gridView.getCheckedItemPositions();
                            len = checked.size() - 1;
                            while (len >= 0) {
                                if (checked.valueAt(len)) {
                                    path = (String) gridView.getItemAtPosition(checked.keyAt(len));
                                    file = new File(path);
                                    Uri cUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
                                    files.add(cUri);
                                }
                                len--;
                            }
                            // older versions share plain file URIs
                            len = checked.size() - 1;
                            while (len >= 0) {
                                if (checked.valueAt(len)) {
                                    path = (String) gridView.getItemAtPosition(checked.keyAt(len));
                                    file = new File(path);
                                    uris.add(Uri.parse("file://" + file.getAbsolutePath()));
                                }
                                len--;
                            }
                            final String type = "video/*";
                            Intent share = new Intent();
                            share.setType(type);
                            // This branch shares the uris list. It follows the same rule: exactly
                            // one URI goes with ACTION_SEND, any other count with
                            // ACTION_SEND_MULTIPLE.
                            if (uris.size() == 1) {
                                share.setAction(Intent.ACTION_SEND);
                                share.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                            } else {
                                share.setAction(Intent.ACTION_SEND_MULTIPLE);
                                share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                            }
                            startActivity(Intent.createChooser(share, "Share Video(s) Via"));
                        }
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // These are cleared before the unchecking below, so each onItemCheckedStateChanged
                // it triggers sees no action mode and leaves isSelecting false.
                isSelecting = false;
                actionMode = null;
                // Unchecking runs only when the adapter holds paths, so an empty or unloaded grid
                // is left alone.
                if (adapter != null && adapter.getPaths() != null && adapter.getPaths().size() > 0) {
                    SparseBooleanArray checkedItemPositions = gridView.getCheckedItemPositions();
                    int i = checkedItemPositions.size() - 1;
                    while (i >= 0) {
                        if (checkedItemPositions.valueAt(i)) {
                            DebugLog.log("Position", checkedItemPositions.valueAt(i) + " KEY: " + checkedItemPositions.keyAt(i));
                            gridView.setItemChecked(checkedItemPositions.keyAt(i), false);
                        }
                        i--;
                    }
                }
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The action mode title is the number of checked items, for example "3".
                final int checkedCount = gridView.getCheckedItemCount();
                mode.setTitle(checkedCount + "");
                // The adapter's own selection flag is flipped only when it disagrees with the
                // grid's checked state. The bounds test keeps a position beyond the adapter's
                // count from being read.
                if (position < adapter.getCount() && adapter.getSelectedStates().get(position) != checked) adapter.toggleSelection(position);
                // False while the mode is ending: onDestroyActionMode drops actionMode before its
                // unchecking reports here.
                isSelecting = actionMode != null;
                // Any shown snackbar from the activity is dismissed on every check change.
                final Snackbar snackbar = BusinessActivity.getSnackbar();
                if (snackbar != null && snackbar.isShown()) {
                    snackbar.dismiss();
                }
            }

            // Positive button of the delete notice. It holds the checkbox, the preferences and the
            // mode from the moment the dialog was built, and reads the checked positions only when
            // pressed.
            class DeleteClickListener implements DialogInterface.OnClickListener {
                private final AppCompatCheckBox checkBox;
                private final SharedPreferences prefs;
                private final ActionMode mode;

                DeleteClickListener(AppCompatCheckBox checkBox, SharedPreferences prefs, ActionMode mode) {
                    this.checkBox = checkBox;
                    this.prefs = prefs;
                    this.mode = mode;
                }

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    final SparseBooleanArray checkedItems = gridView.getCheckedItemPositions();
                    int i = checkedItems.size() - 1;
                    String path;
                    File file;
                    while (i >= 0) {
                        if (checkedItems.valueAt(i)) {
                            path = (String) gridView.getItemAtPosition(checkedItems.keyAt(i));
                            file = new File(path);
                            try {
                                if (file.exists() && file.isFile()) {
                                    file.delete();
                                    adapter.remove(path);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        i--;
                    }
                    // A ticked checkbox turns the notice off for later deletes; apply writes the
                    // change asynchronously.
                    if (checkBox.isChecked())
                        prefs.edit().putBoolean("business_show_notice_video", false).apply();
                    Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                    // The mode is ended before the reload, so its unchecking works on the adapter
                    // still in the grid.
                    mode.finish();
                    reloadVideos();
                }
            }

            // Negative button of the delete notice: it ends the action mode, which clears the
            // selection, and deletes nothing.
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
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result reloads the grid, whatever the request code; other results leave it as it
        // is.
        if (resultCode == Activity.RESULT_OK) reloadVideos();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here so onCreateView, which runs next, has a context for the adapter and utilities.
        activity = BusinessActivity.getInstance();
    }

    /**
     * Static nested task, so it holds only the references passed in. Each run owns its own adapter
     * and layout, so a cancelled run and its replacement never share a list.
     */
    public static class LoadVideosTask extends AsyncTask<Void, Void, Void> {

        SwipeRefreshLayout refreshLayout;
        VideoAdapter adapter;
        private final BusinessVideoFragment owner;
        /**
         * Filled on the background thread and read only in onPostLoad on the UI thread, so the
         * adapter is never touched off that thread.
         */
        private final ArrayList<String> found = new ArrayList<>();

        public LoadVideosTask(BusinessVideoFragment owner, SwipeRefreshLayout layout, VideoAdapter adapter) {
            this.owner = owner;
            this.refreshLayout = layout;
            this.adapter = adapter;
        }

        protected Void loadVideos(Void... voids) {
            String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
            String path = storage + "/WhatsApp Business/Media/.Statuses/";
            // listFiles gives null when the folder is missing or cannot be read, and the task then
            // finishes with an empty list.
            File[] videos = new File(path).listFiles();
            // sort the videos
            if (videos != null && videos.length >= 1) {
                // Sorted by last-modified time, newest first, so the grid shows the latest
                // statuses at the top.
                Arrays.sort(videos, org.apache.commons.io.comparator.LastModifiedFileComparator.LASTMODIFIED_REVERSE);
                Log.d("", "Sorted Array");
            }
            if (videos != null) {
                for (File f : videos) {
                    // list videos for the adapter
                    if (StatusUtils.isVideo(f)) {
                        found.add(f.getAbsolutePath());
                    }
                    // interrupt load task if canceled
                    if (isCancelled()) break;
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread after loading, so the adapter takes the whole list, the grid is
         * redrawn once with it, and the spinner is stopped.
         */
        protected void onPostLoad(Void unused) {
            // Paths are added in the sorted order, and the grid is notified once for the whole
            // list.
            for (String path : found) adapter.add(path);
            adapter.notifyDataSetChanged();
            final SwipeRefreshLayout layout = refreshLayout;
            if (layout != null && layout.isRefreshing()) {
                layout.setRefreshing(false);
            }
            super.onPostExecute(unused);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // All loading work is in loadVideos, so the framework's background step only delegates
            // to it.
            return loadVideos(voids);
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Not called for a cancelled task, so a run replaced by reloadVideos never fills its
            // adapter.
            onPostLoad(unused);
        }

        /**
         * Runs on the UI thread before the background load, so the list is emptied and the spinner
         * shown before any file is listed.
         */
        @Override
        protected void onPreExecute() {
            adapter.clear();
            refreshLayout.setRefreshing(true);
            super.onPreExecute();
        }
    }
}
