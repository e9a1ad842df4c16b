/*
 * Shows GB WhatsApp's status pictures in a grid with pull-to-refresh. LoadImagesTask lists the
 * folder newest first on a worker thread and fills an ImageAdapter. reloadImages replaces that
 * adapter and task whenever the list must be rebuilt: after a refresh, a delete, or an OK result
 * from the viewer. A long press opens a multi-select action mode for checking all or none, saving
 * to the gallery, sharing and deleting. Deleting can ask first, with a "don't ask again" choice
 * kept in prefs. The open action mode and the grid's scroll state are held in static fields, so
 * they outlive any one fragment instance.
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
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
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

import com.selletor.adapter.ImageAdapter;
import com.selletor.gsmarea.stock.GBActivity;
import com.selletor.gsmarea.viewers.ImageViewer;
import com.selletor.utils.StatusUtils;
import com.statussaverteam.statussaver.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * GB WhatsApp's status pictures: the picture twin of this package's VideoListFragment.
 */
public class StatusImagesFragment extends Fragment {

    /**
     * Written in onPause and read in onResume, so the scroll position survives the fragment being
     * recreated.
     */
    public static Parcelable savedListState;
    /**
     * Set in onCreateActionMode and cleared in onDestroyActionMode, so it is non-null only while a
     * selection is open.
     */
    public static ActionMode actionMode;
    private Activity activity;
    private GridView gridView;
    private ImageAdapter adapter;
    private LoadImagesTask loadTask;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // The host is read from GBActivity's static rather than from the fragment's own activity,
        // and it is read again on every resume.
        activity = GBActivity.getInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
        activity = GBActivity.getInstance();
        // Without storage permission the splash screen is opened and the list state is not
        // restored.
        if (!StatusUtils.hasStoragePermission((AppCompatActivity) activity)) {
            StatusUtils.openSplash((AppCompatActivity) activity);
        } else if (gridView != null && savedListState != null) {
            gridView.onRestoreInstanceState(savedListState);
        }
    }

    @Override
    public void onPause() {
        // Ends any selection before leaving, then saves the scroll state for onResume.
        if (actionMode != null) {
            actionMode.finish();
        }
        savedListState = gridView.onSaveInstanceState();
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View view = inflater.inflate(R.layout.imo, container, false);
        new StatusUtils(activity);
        gridView = view.findViewById(R.id.gridview);
        SwipeRefreshLayout refreshLayout = view.findViewById(R.id.ref);
        // Spinner colours for pull-to-refresh, which triggers a full reload.
        refreshLayout.setColorScheme(R.color.colorAccent, R.color.colorPrimary);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadImages();
            }
        });
        adapter = new ImageAdapter(activity);
        gridView.setAdapter(adapter);
        // First load; reloadImages later swaps in a new adapter and a new task together.
        loadTask = new LoadImagesTask(refreshLayout, adapter);
        loadTask.execute();

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                Intent intent = new Intent(activity, ImageViewer.class);
                intent.putExtra("position", pos);
                // The viewer gets the adapter's full path list plus the tapped index.
                // onActivityResult reloads on RESULT_OK without checking request code 101.
                intent.putExtra("list", adapter.getPaths());
                startActivityForResult(intent, 101);
            }
        });
        // In modal mode a long press starts the action mode and taps then toggle checks. When the
        // last check is cleared, the framework ends the mode.
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The title is the checked count; three checked pictures show "3".
                mode.setTitle("" + gridView.getCheckedItemCount());
                // Keeps the adapter's own selection flags in step with the grid. A position is
                // toggled only when the two disagree and it lies inside the adapter.
                if (position < adapter.getCount() && adapter.getSelectedStates().get(position) != checked) adapter.toggleSelection(position);
                // Any snackbar GBActivity is showing is dismissed once the selection changes.
                Snackbar snackbar = GBActivity.getSnackbar();
                if (snackbar != null && snackbar.isShown()) {
                    snackbar.dismiss();
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.cab, menu);
                actionMode = mode;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // false: the menu inflated in onCreateActionMode is not changed later.
                return false;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                // The array can hold entries whose value is false (unchecked again), so each loop
                // below tests valueAt before using a key.
                SparseBooleanArray checked = gridView.getCheckedItemPositions();
                switch (item.getItemId()) {
                    case R.id.chk_unchk:
                        // The items are all checked unless every one is checked already. With 5
                        // items and 2 checked, all 5 become checked; with 5 of 5 checked, all are
                        // cleared.
                        boolean checkAll = gridView.getCount() != gridView.getCheckedItemCount();
                        for (int i = 0; i < gridView.getCount(); i++) {
                            gridView.setItemChecked(i, checkAll);
                        }
                        return true;

                    case R.id.save:
                        // Copies each checked picture to the gallery, then ends the selection.
                        for (int i = checked.size() - 1; i >= 0; i--) {
                            if (checked.valueAt(i)) {
                                StatusUtils.saveToGallery(new File((String) gridView.getItemAtPosition(checked.keyAt(i))));
                            }
                        }
                        Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                        mode.finish();
                        return true;

                    case R.id.repost:
                        ArrayList<Uri> uriList = new ArrayList<>();
                        for (int i = checked.size() - 1; i >= 0; i--) {
                            if (checked.valueAt(i)) {
                                // URIs go through FileProvider with authority package name +
                                // ".provider". They are added from the highest position down.
                                uriList.add(FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider",
                                        new File((String) gridView.getItemAtPosition(checked.keyAt(i)))));
                            }
                        }
                        Intent share = new Intent();
                        share.setType("image/*");
                        // One picture uses ACTION_SEND with a single stream; more use
                        // ACTION_SEND_MULTIPLE with the list.
                        if (uriList.size() == 1) {
                            share.setAction(Intent.ACTION_SEND);
                            share.putExtra(Intent.EXTRA_STREAM, uriList.get(0));
                        } else {
                            share.setAction(Intent.ACTION_SEND_MULTIPLE);
                            share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                        }
                        share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The chooser opens while the selection stays active.
                        startActivity(Intent.createChooser(share, "Share Image(s) Via"));
                        return true;

                    case R.id.delete:
                        View noticeView = LayoutInflater.from(activity).inflate(R.layout.multi_delete_notice, null);
                        TextView noticeText = noticeView.findViewById(R.id.notice_text);
                        final AppCompatCheckBox checkbox = noticeView.findViewById(R.id.notice_checkbox);
                        checkbox.setChecked(false);
                        checkbox.setTextColor(noticeText.getCurrentTextColor());
                        // Prefs file and key share one name. A missing key counts as true, so the
                        // notice is shown until the user ticks the box.
                        final SharedPreferences preferences = activity.getSharedPreferences("gb_show_notice_image", Context.MODE_PRIVATE);
                        if (preferences.getBoolean("gb_show_notice_image", true)) {
                            // Cannot be dismissed by tapping outside. "Yes" stores the choice if
                            // ticked and deletes; "Nope" ends the selection and deletes nothing.
                            new AlertDialog.Builder(activity)
                                    .setView(noticeView)
                                    .setCancelable(false)
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (checkbox.isChecked()) {
                                                preferences.edit().putBoolean("gb_show_notice_image", false).apply();
                                            }
                                            deleteChecked(mode);
                                        }
                                    })
                                    .setNegativeButton("Nope", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mode.finish();
                                        }
                                    })
                                    .create()
                                    .show();
                        } else {
                            deleteChecked(mode);
                        }
                        return true;
                }
                // Unknown items are not handled here.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Cleared first, so code run by the unchecking below sees no open mode.
                actionMode = null;
                // When the adapter has paths, every still-checked position is unchecked, so the
                // grid shows no leftover checks once the mode ends.
                if (adapter != null && adapter.getPaths() != null && adapter.getPaths().size() > 0) {
                    SparseBooleanArray positions = gridView.getCheckedItemPositions();
                    for (int i = positions.size() - 1; i >= 0; i--) {
                        if (positions.valueAt(i)) {
                            gridView.setItemChecked(positions.keyAt(i), false);
                        }
                    }
                }
            }
        });
        return view;
    }

    /**
     * Deletes the checked files (highest position first), ends the selection and lists the folder
     * again.
     */
    private void deleteChecked(ActionMode mode) {
        // Walks from the highest checked position down. Removing a path from the adapter then
        // cannot shift the lower positions still to be read: with 2 and 5 checked, 5 goes first
        // and position 2 still names the same file.
        SparseBooleanArray selected = gridView.getCheckedItemPositions();
        for (int i = selected.size() - 1; i >= 0; i--) {
            if (selected.valueAt(i)) {
                String selectedItem = (String) gridView.getItemAtPosition(selected.keyAt(i));
                File entry = new File(selectedItem);
                // Only existing regular files are deleted and dropped from the adapter; the delete
                // call's result is not checked.
                if (entry.exists() && entry.isFile()) {
                    entry.delete();
                    adapter.remove(selectedItem);
                }
            }
        }
        Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
        mode.finish();
        // The list is rebuilt from disk after the in-place removals.
        reloadImages();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            reloadImages();
        }
    }

    /**
     * Ends any selection, cancels the running load, and starts a fresh one on a new, empty
     * adapter. A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the old task's
     * results never reach the grid.
     */
    private void reloadImages() {
        if (actionMode != null) {
            actionMode.finish();
        }
        // Needs the fragment's view, so reloads only work while the view exists.
        SwipeRefreshLayout refreshLayout = getView().findViewById(R.id.ref);
        // true also interrupts the worker thread; the scan loop additionally checks isCancelled
        // after each file.
        loadTask.cancel(true);
        refreshLayout.setRefreshing(false);
        adapter = new ImageAdapter(activity);
        gridView.setAdapter(adapter);
        loadTask = new LoadImagesTask(refreshLayout, adapter);
        loadTask.execute();
    }

    /**
     * Lists the GB status folder's pictures, newest first, on a worker thread; the adapter it was
     * given takes them on the UI thread.
     */
    static class LoadImagesTask extends AsyncTask<Void, Void, Void> {
        /**
         * Static nested class, so it holds only the spinner and the adapter it was given, not the
         * fragment.
         */
        private final SwipeRefreshLayout refreshLayout;
        private final ImageAdapter adapter;
        /**
         * Filled on the worker thread and read only in onPostExecute; AsyncTask makes the worker's
         * writes visible to the UI thread.
         */
        private final ArrayList<String> found = new ArrayList<>();

        LoadImagesTask(SwipeRefreshLayout refreshLayout, ImageAdapter adapter) {
            this.refreshLayout = refreshLayout;
            this.adapter = adapter;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the scan: it empties the grid and shows the spinner.
            adapter.clear();
            refreshLayout.setRefreshing(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // listFiles gives null when the folder is missing or cannot be read; the grid then
            // stays empty.
            File[] files = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/GBWhatsApp/Media/.Statuses/").listFiles();
            if (files != null) {
                // Sorted newest first by last-modified time, using the commons-io comparator.
                Arrays.sort(files, org.apache.commons.io.comparator.LastModifiedFileComparator.LASTMODIFIED_REVERSE);
                for (File file : files) {
                    if (StatusUtils.isImage(file)) {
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
            // All paths are added before a single refresh, so the grid redraws once.
            for (String path : found) adapter.add(path);
            adapter.notifyDataSetChanged();
            refreshLayout.setRefreshing(false);
        }
    }
}
