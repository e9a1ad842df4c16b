/*
 * Shows image files from a fixed statuses folder under external storage in a grid, and lets the
 * user select several of them to copy to the gallery, share, or delete. onCreateView builds the
 * grid, its adapter and the swipe-to-refresh layout, then starts LoadStatusesTask, which lists and
 * sorts the folder off the UI thread and fills the adapter in onPostExecute. A long press opens a
 * multi-choice action mode whose menu actions read the grid's checked positions. Deleting,
 * swiping, and an OK result from the image viewer all go through reloadStatuses, which cancels the
 * running task, installs a fresh adapter and starts a new load. Static fields keep the action
 * mode, a selection flag and the saved grid scroll state across the fragment's lifecycle.
 */
package com.selletor.statusviewer;

import android.app.Activity;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.selletor.adapter.ImageAdapter;
import com.selletor.gsmarea.stock.PsActivity;
import com.selletor.gsmarea.stock.core.MainActivity;
import com.selletor.utils.DebugLog;
import com.selletor.utils.StatusUtils;
import com.statussaverteam.statussaver.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StatusImageFragment extends Fragment {

    /**
     * Shared by every instance. It is reset to false in onCreateView, reloadStatuses and
     * onDestroyActionMode, and set in onItemCheckedStateChanged to whether an action mode is open.
     */
    public static boolean selectionActive = false;
    /**
     * Written from the grid in onPause and restored in onResume when storage permission is held.
     * Being static, it survives the fragment being recreated within the same process.
     */
    public static Parcelable savedGridState;

    private GridView gridView;

    private ImageAdapter adapter;
    /**
     * The single current loader. reloadStatuses cancels it before it starts a replacement, so only
     * one task's results reach the grid.
     */
    private LoadStatusesTask loadTask;
    private StatusUtils fileUtils;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Taken from PsActivity.getInstance() in onCreate and again on every resume, not from
     * getActivity(). It serves as the Context for the adapter, toasts, dialogs and FileProvider.
     */
    private Activity activity;

    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode. onPause and reloadStatuses
     * test it before finishing the mode.
     */
    public static ActionMode actionMode;

    @Override
    public void onResume() {
        super.onResume();
        activity = PsActivity.getInstance();
        // Without storage permission the splash screen is opened and the grid position is not
        // restored. The casts require the shared activity to be an AppCompatActivity.
        if (!StatusUtils.hasStoragePermission((AppCompatActivity) activity)) {
            StatusUtils.openSplash((AppCompatActivity) activity);
        } else {
            if (gridView != null) {
                if (savedGridState != null) {
                    gridView.onRestoreInstanceState(savedGridState);
                }
            }
        }
        Log.d("", "OnResume() called PS ImageFrag");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = PsActivity.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.imo, container, false);

        // The flag is static and may still be true from an earlier instance, so each new view
        // starts with no selection.
        selectionActive = false;

        fileUtils = new StatusUtils(activity);

        gridView = v.findViewById(R.id.gridview);
        swipeRefresh = v.findViewById(R.id.ref);

        // The arguments are color resource ids, used in turn by the spinning indicator.
        swipeRefresh.setColorScheme(R.color.colorAccent, R.color.colorPrimary);
        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        reloadStatuses();
                    }
                }
        );

        adapter = new ImageAdapter(activity);

        gridView.setAdapter(adapter);

        // The task gets the same adapter that was just set on the grid, so its results appear
        // there, plus the layout whose indicator it switches on and off.
        loadTask = new LoadStatusesTask(this, swipeRefresh, adapter);
        loadTask.execute();

        gridView.setOnItemClickListener(itemClickListener);

        // In modal multiple choice, a long press starts the action mode handled by the listener
        // below. The grid itself keeps the checked positions that every action reads.
        gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {

                // Each handled menu id returns true. Any other id falls through to return false.
                switch (item.getItemId()) {

                    case R.id.save:
                        // The sparse array can also hold positions that were later unchecked with
                        // value false, which is why each entry's value is tested before use.
                        final SparseBooleanArray selectedPositions1 = gridView.getCheckedItemPositions();
                        for (int i = selectedPositions1.size() - 1; i >= 0; i--) {
                            if (selectedPositions1.valueAt(i)) {
                                // Grid items are absolute path strings, as added by
                                // LoadStatusesTask, so each one is cast and wrapped in a File.
                                File selected = new File(((String) gridView.getItemAtPosition(selectedPositions1.keyAt(i))));
                                StatusUtils.saveToGallery(selected);
                            }
                        }
                        // The toast follows the loop whatever each copy did. Finishing the mode
                        // then clears the checks through onDestroyActionMode.
                        Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                        mode.finish();

                        return true;

                    case R.id.repost:
                        // Each checked path becomes a content URI from FileProvider under the
                        // authority packageName + ".provider". A provider with that authority has
                        // to be declared for the app.
                        final List<Uri> uriList = new ArrayList<>();
                        SparseBooleanArray selectedItems = gridView.getCheckedItemPositions();

                        for (int i = selectedItems.size() - 1; i >= 0; i--) {
                            if (selectedItems.valueAt(i)) {
                                uriList.add(
                                        FileProvider.getUriForFile(activity,
                                                activity.getPackageName() + ".provider",
                                                new File(
                                                        ((String) gridView.getItemAtPosition(selectedItems.keyAt(i)))
                                                )
                                        )
                                );
                            }
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            // One checked image is sent with ACTION_SEND and a single stream.
                            // Otherwise ACTION_SEND_MULTIPLE carries the whole list, e.g. three
                            // checked images give a list of three URIs. The cast holds because the
                            // list was created as an ArrayList.
                            if (uriList.size() == 1) {
                                intent.setAction(Intent.ACTION_SEND);
                                intent.putExtra(Intent.EXTRA_STREAM, uriList.get(0));
                            } else {
                                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<? extends Parcelable>) uriList);
                            }
                            // The mode is not finished after sharing, so the selection stays in
                            // place when the user returns.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(Intent.createChooser(intent, "Share Image(s) Via"));
                        } else {
                            // Older Android versions share plain file:// URIs
                            final List<Uri> imageUris = new ArrayList<>();
                            SparseBooleanArray selectedItems1 = gridView.getCheckedItemPositions();
                            for (int i = selectedItems1.size() - 1; i >= 0; i--) {
                                if (selectedItems1.valueAt(i)) {
                                    imageUris.add(
                                            Uri.parse("file://" + (new File(
                                                    ((String) gridView.getItemAtPosition(selectedItems1.keyAt(i)))
                                            )).getAbsolutePath())
                                    );
                                }
                            }
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            if (imageUris.size() == 1) {
                                intent.setAction(Intent.ACTION_SEND);
                                intent.putExtra(Intent.EXTRA_STREAM, imageUris.get(0));
                            } else {
                                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<? extends Parcelable>) imageUris);
                            }
                            startActivity(Intent.createChooser(intent, "Share Image(s) Via"));
                        }
                        return true;

                    case R.id.chk_unchk:
                        // Acts as a toggle. With 5 items and 3 checked, all 5 become checked;
                        // pressed again with all 5 checked, all are unchecked. Each setItemChecked
                        // call reports to onItemCheckedStateChanged, which keeps the title and the
                        // adapter in step.
                        if (gridView.getCount() == gridView.getCheckedItemCount()) {
                            int size = gridView.getCount();
                            for (int i = 0; i < size; i++) {
                                gridView.setItemChecked(i, false);
                            }
                        } else {
                            int size = gridView.getCount();
                            for (int i = 0; i < size; i++) {
                                gridView.setItemChecked(i, true);
                            }
                        }

                        return true;

                    case R.id.delete:

                        // Inflated with no parent because the dialog takes the view as its
                        // content.
                        View mView = LayoutInflater.from(activity).inflate(R.layout.multi_delete_notice, null);

                        TextView msg = mView.findViewById(R.id.notice_text);

                        final AppCompatCheckBox noticeCheckBox = mView.findViewById(R.id.notice_checkbox);
                        noticeCheckBox.setChecked(false);
                        // Gives the checkbox label the same color as the notice text.
                        noticeCheckBox.setTextColor(msg.getCurrentTextColor());

                        // The preferences file and the key share one name. The default of true
                        // means the notice shows until the user opts out.
                        final SharedPreferences prefs = activity
                                .getSharedPreferences("ps_show_notice_image", Context.MODE_PRIVATE);

                        if (prefs.getBoolean("ps_show_notice_image", true)) {
                            // The dialog cannot be dismissed by back or outside taps. "Yes"
                            // deletes through DeleteConfirmListener and "Nope" only ends the mode.
                            new android.app.AlertDialog.Builder(activity)
                                    .setView(mView)
                                    .setCancelable(false)
                                    .setPositiveButton(
                                            "Yes",
                                            new DeleteConfirmListener(noticeCheckBox, prefs, mode))
                                    .setNegativeButton(
                                            "Nope",
                                            new ModeCancelListener(mode))
                                    .create().show();
                        } else {
                            // With the notice turned off, deletion happens at once, using the same
                            // loop as DeleteConfirmListener.
                            final SparseBooleanArray selectedItems1 = gridView.getCheckedItemPositions();
                            // Positions are visited from highest to lowest, so removing an item
                            // from the adapter does not shift any checked item still to be
                            // visited.
                            for (int i = selectedItems1.size() - 1; i >= 0; i--) {
                                if (selectedItems1.valueAt(i)) {
                                    File selected = new File(((String) gridView.getItemAtPosition(selectedItems1.keyAt(i))));
                                    try {
                                        // Only paths that exist as regular files are deleted and
                                        // removed from the adapter. Anything else stays in the
                                        // list, and an exception for one file is logged without
                                        // stopping the loop.
                                        if (selected.exists() && selected.isFile()) {
                                            selected.delete();
                                            adapter.remove(((String) gridView.getItemAtPosition(selectedItems1.keyAt(i))));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                            mode.finish();
                            // After the mode ends, the grid is rebuilt from disk, so it shows what
                            // is actually left in the folder.
                            reloadStatuses();
                        }
                        return true;
                }

                return false;
            }

            @Override
            public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                // The contextual bar shows the actions from R.menu.cab, whose ids are handled in
                // onActionItemClicked.
                inflater.inflate(R.menu.cab, menu);
                // The mode is kept in a static field so that onPause() and reloadStatuses() can finish
                // it from outside the listener.
                actionMode = mode;
                // Returning true lets the action mode start.
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Runs however the mode ends: a menu action, back, onPause or reloadStatuses.
                selectionActive = false;
                actionMode = null;
                // The grid is unchecked only when the adapter holds at least one path. With an
                // empty or missing list there is nothing checked to clear.
                if (adapter != null) {
                    if (adapter.getPaths() != null) {
                        if (adapter.getPaths().size() > 0) {
                            final SparseBooleanArray selectedPositions = gridView.getCheckedItemPositions();
                            for (int i = selectedPositions.size() - 1; i >= 0; i--) {
                                if (selectedPositions.valueAt(i)) {
                                    DebugLog.log("Position", selectedPositions.valueAt(i) + " KEY: " + selectedPositions.keyAt(i));
                                    gridView.setItemChecked(selectedPositions.keyAt(i), false);
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The title shows the number of checked items, e.g. "2" after two long presses or
                // taps.
                mode.setTitle("" + gridView.getCheckedItemCount());
                // The adapter's selection is toggled only where it differs from checked, since the
                // grid also reports positions whose check did not change.
                if (position < adapter.getCount() && adapter.getSelectedStates().get(position) != checked) adapter.toggleSelection(position);
                // False while the mode is ending: onDestroyActionMode drops actionMode before its
                // unchecking reports here.
                selectionActive = actionMode != null;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // The menu never changes after creation, so nothing needs refreshing.
                return false;
            }

            // Backs the dialog's "Nope" button. Its field is the mode captured when the dialog was
            // built, not the static one, and finishing it clears the selection.
            class ModeCancelListener implements DialogInterface.OnClickListener {

                private final ActionMode actionMode;

                ModeCancelListener(ActionMode mode) {
                    actionMode = mode;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    actionMode.finish();
                }
            }

            // Backs the dialog's "Yes" button. It holds the checkbox, preferences and mode
            // captured at the moment the dialog was built.
            class DeleteConfirmListener implements DialogInterface.OnClickListener {

                private final AppCompatCheckBox noticeCheckBox;
                private final SharedPreferences prefs;
                private final ActionMode actionMode;

                DeleteConfirmListener(AppCompatCheckBox noticeCheckBox,
                                      SharedPreferences prefs,
                                      ActionMode actionMode) {
                    this.noticeCheckBox = noticeCheckBox;
                    this.prefs = prefs;
                    this.actionMode = actionMode;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The checked positions are read when "Yes" is pressed, and then handled like
                    // the no-dialog branch, from highest to lowest.
                    final SparseBooleanArray selectedItems1 = gridView.getCheckedItemPositions();
                    for (int i = selectedItems1.size() - 1; i >= 0; i--) {
                        if (selectedItems1.valueAt(i)) {
                            File selected = new File(((String) gridView.getItemAtPosition(selectedItems1.keyAt(i))));
                            try {
                                if (selected.exists() && selected.isFile()) {
                                    selected.delete();
                                    adapter.remove(((String) gridView.getItemAtPosition(selectedItems1.keyAt(i))));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Ticking the box stores false, so later deletes skip the dialog and go
                    // straight to the immediate branch.
                    if (noticeCheckBox.isChecked()) {
                        prefs.edit().putBoolean("ps_show_notice_image", false).apply();
                    }
                    Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                    // Finishing the mode first clears the checks. The reload then rebuilds the
                    // list from disk.
                    actionMode.finish();
                    reloadStatuses();
                }
            }
        });

        return v;
    }


    @Override
    public void onPause() {
        // The selection does not survive leaving the screen. Because the mode ends before the grid
        // state is saved, the saved state holds no checks.
        if (actionMode != null) {
            actionMode.finish();
        }
        savedGridState = gridView.onSaveInstanceState();
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code 101 viewer is started from here, and any OK result reloads the
        // grid. The request code itself is not checked.
        if (resultCode == Activity.RESULT_OK) {
            reloadStatuses();
        }
    }

    public void reloadStatuses() {
        selectionActive = false;
        if (actionMode != null) {
            actionMode.finish();
        }
        // Requires the fragment's view to exist, since both views are looked up through getView()
        // instead of the fields.
        SwipeRefreshLayout rl = getView().findViewById(R.id.ref);
        // This local variable shadows the field but finds the same grid by its id.
        final GridView gridView = getView().findViewById(R.id.gridview);
        // The old task is cancelled and a new adapter is created. A cancelled task never reaches
        // onPostExecute, so its results reach no adapter and its indicator is cleared here; the
        // new task's onPreExecute sets it again until the listing is in.
        loadTask.cancel(true);
        rl.setRefreshing(false);
        adapter = new ImageAdapter(activity);
        gridView.setAdapter(adapter);

        loadTask = new LoadStatusesTask(StatusImageFragment.this, rl, adapter);
        loadTask.execute();
    }


    /**
     * Tapping an image opens the viewer, after showing an interstitial ad when the host activity
     * is a MainActivity.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                Intent intent;
                if (activity instanceof MainActivity){
                    DebugLog.log("Yes", "Done");
                    ((MainActivity) activity).showInterstitialAd();
                }
                intent = new Intent(activity, com.selletor.gsmarea.viewers.ImageViewer.class);
                intent.putExtra("position", position);
                // The viewer gets the full path list and the clicked index, and is started with
                // request 101 so its result reaches onActivityResult(int, int, Intent).
                intent.putExtra("list", adapter.getPaths());
                StatusImageFragment.this.startActivityForResult(intent, 101);
            } catch (Throwable e) {
                // Any failure while building or starting the intent is rethrown as
                // NoClassDefFoundError carrying the original message.
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
    };




    /**
     * A static nested class, so it holds no hidden reference to the fragment. It only works with
     * the layout and adapter it is given.
     */
    public static class LoadStatusesTask extends AsyncTask<Void, Void, Void> {


        private final StatusImageFragment fragment;
        ImageAdapter adapter;
        SwipeRefreshLayout refreshLayout;
        /**
         * Filled only on the background thread and read in onPostExecute after doInBackground has
         * returned, an ordering AsyncTask guarantees.
         */
        private final ArrayList<String> found = new ArrayList<>();

        public LoadStatusesTask(StatusImageFragment fragment, SwipeRefreshLayout refreshLayout, ImageAdapter adapter) {
            this.fragment = fragment;
            this.refreshLayout = refreshLayout;
            this.adapter = adapter;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the listing starts, so the grid empties and the
            // indicator spins while the task works.
            adapter.clear();
            refreshLayout.setRefreshing(true);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... args) {
            // The folder is a fixed path under the external storage root.
            File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/parallel_intl/0/WhatsApp/Media/.Statuses");
            // listFiles returns null when the path is not a readable directory, and an empty array
            // when the folder is empty. In both cases the adapter stays empty.
            File[] files = dir.listFiles();

            if (files != null && files.length >= 1) {
                // The newest files come first: a file modified at time 9 sorts before one modified
                // at time 5.
                Arrays.sort(files, org.apache.commons.io.comparator.LastModifiedFileComparator.LASTMODIFIED_REVERSE);
            }

            if (files != null) {
                for (File f : files) {

                    // Only files that StatusUtils.isImage accepts are kept, in sorted order.
                    if (StatusUtils.isImage(f)) {
                        found.add(f.getAbsolutePath());
                    }
                    // Cancellation is checked after each file.
                    if (isCancelled()) {
                        break;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {
            // Paths are listed on the background thread, and added and told to the grid only
            // here, on the UI thread.
            for (String path : found) adapter.add(path);
            // A single notify after all paths are added redraws the grid once.
            adapter.notifyDataSetChanged();

            // The indicator is switched off only if it is still spinning, for example after a
            // swipe or onPreExecute turned it on.
            if (refreshLayout != null) {
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }
            super.onPostExecute(voids);
        }


    }
}
