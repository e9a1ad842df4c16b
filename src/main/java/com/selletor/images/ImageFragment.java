/*
 * Shows the images found in a fixed status folder in a grid: a tap opens one in a viewer, and a
 * long press starts a contextual action bar that can select or unselect all, delete, save to the
 * gallery or share the checked images. Each listing runs on a LoadImagesTask. onCreateView starts
 * the first one, and reloadImages cancels the running task, installs a fresh adapter and starts a
 * new task; it runs after a swipe refresh, after deletes and after an OK result from the viewer.
 * The current action mode, the selection flag and the grid scroll state are static fields, so
 * onPause can end the mode and save the scroll position for onResume or onActivityResult. onCreate
 * must run before onCreateView, because the activity is taken there.
 */
package com.selletor.images;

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
import com.selletor.gsmarea.stock.core.MainActivity;
import com.selletor.gsmarea.viewers.ImageViewer;
import com.selletor.utils.DebugLog;
import com.selletor.utils.StatusUtils;
import com.statussaverteam.statussaver.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class ImageFragment extends Fragment {
    /**
     * Static, so it is shared by every instance. onItemCheckedStateChanged sets it from whether a
     * mode is recorded, and onCreateView, reloadImages and clearSelection set it back to false.
     */
    private static boolean selectionMode = false;

    /**
     * Set to null again by clearSelection, which runs when the mode is destroyed or the delete
     * notice is declined.
     */
    public static ActionMode currentActionMode = null;

    /**
     * Taken from MainActivity.getInstance() in onCreate and again in onResume, not from the
     * fragment's own host.
     */
    private Activity activity;

    /**
     * The most recent load; reloadImages cancels it before starting another, so only one listing
     * feeds the grid.
     */
    private LoadImagesTask loadTask;

    private GridView gridView;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Replaced on every reload, so the listeners read this field when they run rather than keeping
     * an earlier adapter.
     */
    private ImageAdapter adapter;

    /**
     * Static, so a new fragment instance can restore a scroll state saved by an earlier one.
     */
    public static Parcelable savedGridState;

    private StatusUtils statusUtils;

    /**
     * Drops the selection flag and the recorded mode first, then unchecks every checked grid
     * position one by one.
     */
    private void clearSelection() {
        DebugLog.log("CLOSE", "MODE");
        selectionMode = false;
        currentActionMode = null;
        // Nothing is unchecked when the adapter has no paths, because then the grid has no
        // positions to clear.
        if (adapter != null && adapter.getPaths() != null && adapter.getPaths().size() > 0) {
            SparseBooleanArray checkedItemPositions = gridView.getCheckedItemPositions();
            // SparseBooleanArray may keep entries whose value is false, so only entries with a
            // true value are unchecked by their key, the grid position.
            for (int i = checkedItemPositions.size() - 1; i >= 0; i--) {
                if (checkedItemPositions.valueAt(i)) {
                    DebugLog.log("Position", checkedItemPositions.valueAt(i) + " KEY: " + checkedItemPositions.keyAt(i));
                    gridView.setItemChecked(checkedItemPositions.keyAt(i), false);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        activity = MainActivity.getInstance();
        // Without storage permission the splash screen opens and the scroll state is not restored;
        // with it, the saved state is applied if both the grid and a saved state exist.
        if (!StatusUtils.hasStoragePermission((AppCompatActivity) activity)) {
            StatusUtils.openSplash((AppCompatActivity) activity);
        } else if (gridView != null && savedGridState != null) {
            gridView.onRestoreInstanceState(savedGridState);
        }
        Log.d("", "OnResume() called ImageFrag");
    }

    @Override
    public void onPause() {
        // Finishing the mode ends in onDestroyActionMode and clearSelection, so a paused fragment
        // leaves no selection or action bar behind.
        if (currentActionMode != null) {
            currentActionMode.finish();
        }
        // gridView must already be set. The state goes into a static field so onResume() or onActivityResult(int, int,
        // Intent) can restore the scroll position later.
        savedGridState = gridView.onSaveInstanceState();
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.imo, container, false);
        // A newly built view starts outside selection mode, even if a flag set by an earlier
        // instance is still true.
        selectionMode = false;
        // this.activity must already be assigned by onCreate(Bundle); otherwise StatusUtils and
        // ImageAdapter receive null.
        this.statusUtils = new StatusUtils(this.activity);
        this.gridView = rootView.findViewById(R.id.gridview);
        this.swipeRefreshLayout = rootView.findViewById(R.id.ref);
        this.swipeRefreshLayout.setColorScheme(R.color.colorAccent, R.color.colorPrimary);
        this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // A swipe gesture runs the same full reload as the other refresh paths.
                reloadImages();
            }

        });
        this.adapter = new ImageAdapter(this.activity);

        this.gridView.setAdapter(this.adapter);

        // onPreExecute empties the new adapter and shows the refresh spinner before the folder is
        // listed.
        this.loadTask = new LoadImagesTask(this, this.swipeRefreshLayout, this.adapter);
        this.loadTask.execute();

        this.gridView.setOnItemClickListener(this.itemClickListener);
        // In the modal multiple-choice mode a long press starts the action mode handled by the
        // listener below, and checks then go through onItemCheckedStateChanged.
        this.gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        this.gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            // Returns true for the four menu items it handles and false for any other, which
            // leaves the click unhandled.
            public boolean onActionItemClicked(ActionMode mode,
                                               MenuItem item) {
                // One counter serves both loops below, starting at the first grid position.
                int i = 0;
                switch (item.getItemId()) {
                    case R.id.chk_unchk:
                        // Acts as a toggle. With 5 items and 5 checked, every item is unchecked;
                        // with 5 items and 3 checked, all 5 become checked.
                        if (ImageFragment.this.gridView.getCount() == ImageFragment.this.gridView.getCheckedItemCount()) {
                            for (int k = ImageFragment.this.gridView.getCount(); i < k; i++) {
                                ImageFragment.this.gridView.setItemChecked(i,
                                        false);
                            }
                        } else {
                            for (int j = ImageFragment.this.gridView.getCount(); i < j; i++) {
                                ImageFragment.this.gridView.setItemChecked(i, true);
                            }
                        }
                        return true;
                    case R.id.delete:
                        // Builds the notice view anew for each delete, with its message and a
                        // checkbox to stop showing it.
                        final View noticeView = LayoutInflater.from(ImageFragment.this.activity).inflate(R.layout.multi_delete_notice, null);
                        TextView noticeText = noticeView.findViewById(R.id.notice_text);
                        AppCompatCheckBox checkBox = noticeView.findViewById(R.id.notice_checkbox);
                        // The checkbox always starts unticked and takes the message's text colour.
                        checkBox.setChecked(false);
                        checkBox.setTextColor(noticeText.getCurrentTextColor());
                        final SharedPreferences preferences = ImageFragment.this.activity.getSharedPreferences("show_notice_image", Context.MODE_PRIVATE);
                        // The flag defaults to true, so the notice appears until the user ticks
                        // the checkbox and confirms with Yes; after that, deletes run at once.
                        if (preferences.getBoolean("show_notice_image", true)) {
                            // The dialog can't be cancelled, so it only closes through Yes, which
                            // deletes, or Nope, which only ends the selection.
                            AlertDialog alertDialog = new AlertDialog.Builder(ImageFragment.this.activity).setView(noticeView).setCancelable(false)
                                    .setPositiveButton("Yes", new ConfirmDeleteListener(checkBox, preferences, mode))
                                    .setNegativeButton("Nope", new NegativeClickListener(mode)).create();
                            alertDialog.show();
                        } else {
                            // Deletes at once with the same steps as
                            // ConfirmDeleteListener.onClick.
                            SparseBooleanArray deletePositions = ImageFragment.this.gridView.getCheckedItemPositions();
                            // Checked keys are visited from the highest position down to the
                            // lowest.
                            for (int i1 = deletePositions.size() - 1; i1 >= 0; i1--) {
                                if (deletePositions.valueAt(i1)) {
                                    String path = (String) ImageFragment.this.gridView.getItemAtPosition(deletePositions.keyAt(i1));
                                    File localFile = new File(path);
                                    try {
                                        // Paths that no longer exist or are not regular files are
                                        // skipped and stay in the adapter until the reload below
                                        // rebuilds it.
                                        if ((localFile.exists()) && (localFile.isFile())) {
                                            localFile.delete();
                                            ImageFragment.this.adapter.remove(path);
                                        }
                                    } catch (Exception localException) {
                                        localException.printStackTrace();
                                    }
                                }
                            }
                            Toast.makeText(ImageFragment.this.activity, "Done! :)", Toast.LENGTH_SHORT).show();
                            mode.finish();
                            // The mode is finished before the reload, and the reload then lists
                            // the folder again from disk.
                            ImageFragment.this.reloadImages();
                        }
                        return true;
                    case R.id.save:
                        // Unlike delete and share, saving walks the checked positions in ascending
                        // order.
                        SparseBooleanArray savePositions = ImageFragment.this.gridView.getCheckedItemPositions();
                        for (int i1 = 0; i1 < savePositions.size(); i1++) {
                            if (savePositions.valueAt(i1)) {
                                // Each checked file is handed to StatusUtils.saveToGallery by its
                                // path.
                                StatusUtils.saveToGallery(new File((String) ImageFragment.this.gridView.getItemAtPosition(savePositions.keyAt(i1))));
                            }
                        }
                        Toast.makeText(ImageFragment.this.activity, "Done! :)", Toast.LENGTH_SHORT).show();
                        mode.finish();
                        return true;
                    // Shares the checked images. Unlike delete and save, this case does not finish
                    // the action mode.
                    case R.id.repost:
                        ArrayList<Uri> uris = new ArrayList<>();
                        SparseBooleanArray sharePositions = ImageFragment.this.gridView.getCheckedItemPositions();
                        for (int i1 = sharePositions.size() - 1; i1 >= 0; i1--) {
                            if (sharePositions.valueAt(i1)) {
                                // getUriForFile needs a FileProvider declared under the authority
                                // formed from the package name plus ".provider"; otherwise it
                                // throws.
                                uris.add(FileProvider.getUriForFile(ImageFragment.this.activity, ImageFragment.this.activity.getPackageName() + ".provider",
                                        new File((String) ImageFragment.this.gridView.getItemAtPosition(sharePositions.keyAt(i1)))));
                            }
                        }
                        // From API 24 the content URIs built above are shared. Below that, file:
                        // URIs are built from each image's absolute path in a second pass.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            // One URI uses ACTION_SEND with a single stream extra. Any other
                            // count, including zero, uses ACTION_SEND_MULTIPLE with the whole
                            // list.
                            if (uris.size() == 1) {
                                intent.setAction(Intent.ACTION_SEND);
                                intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                            } else {
                                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                            }
                            // The chooser is started with NEW_TASK on this branch only.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ImageFragment.this.startActivity(Intent.createChooser(intent, "Share Image(s) Via"));
                        } else {
                            ArrayList<Uri> fileUris = new ArrayList<>();
                            SparseBooleanArray filePositions = ImageFragment.this.gridView.getCheckedItemPositions();
                            for (int i1 = filePositions.size() - 1; i1 >= 0; i1--) {
                                if (filePositions.valueAt(i1)) {
                                    fileUris.add(Uri.parse("file://" +
                                            new File((String) ImageFragment.this.gridView.getItemAtPosition(filePositions.keyAt(i1))).getAbsolutePath()));
                                }
                            }
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            if (fileUris.size() == 1) {
                                intent.setAction(Intent.ACTION_SEND);
                                intent.putExtra(Intent.EXTRA_STREAM, fileUris.get(0));
                            } else {
                                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
                            }
                            ImageFragment.this.startActivity(Intent.createChooser(intent, "Share Image(s) Via"));
                        }
                        return true;
                    default:
                        return false;
                }
            }

            // Inflates the contextual menu from R.menu.cab; returning true lets the mode start.
            public boolean onCreateActionMode(ActionMode mode,
                                              Menu menu) {
                MenuInflater menuInflater = mode
                        .getMenuInflater();
                menuInflater.inflate(R.menu.cab, menu);
                // Stored statically so onPause() and reloadImages() can finish the mode from outside
                // this listener.
                ImageFragment.currentActionMode = mode;
                return true;
            }

            // Runs however the mode ends, through Nope, a finished delete or save, onPause or
            // reloadImages, so each of these clears the grid's checks.
            public void onDestroyActionMode(ActionMode mode) {
                ImageFragment.this.clearSelection();
                mode.finish();
            }

            public void onItemCheckedStateChanged(ActionMode mode,
                                                  int position, long id, boolean checked) {
                // The title is just the checked count, for example "3" when three images are
                // checked.
                mode.setTitle(ImageFragment.this.gridView.getCheckedItemCount() + "");
                // Keeps the adapter's own selection state in step with the grid. It toggles only
                // when the two differ, so a repeated report can't flip a position twice, and
                // positions past the adapter's count are ignored.
                if (position < ImageFragment.this.adapter.getCount() && ImageFragment.this.adapter.getSelectedStates().get(position) != checked) ImageFragment.this.adapter.toggleSelection(position);
                // False while the mode is ending: clearSelection drops currentActionMode before
                // its unchecking reports here.
                ImageFragment.selectionMode = currentActionMode != null;
            }

            public boolean onPrepareActionMode(ActionMode mode,
                                               Menu menu) {
                // Returning false tells the framework the menu needs no update.
                return false;
            }


            // Handles the notice's Yes button; it keeps the checkbox, the preference store and the
            // mode so it can act after the dialog closes.
            private class ConfirmDeleteListener implements DialogInterface.OnClickListener {
                private final AppCompatCheckBox checkBox;
                private final SharedPreferences preferences;
                private final ActionMode actionMode;

                public ConfirmDeleteListener(AppCompatCheckBox checkBox, SharedPreferences preferences, ActionMode actionMode) {
                    this.checkBox = checkBox;
                    this.preferences = preferences;
                    this.actionMode = actionMode;
                }

                public void onClick(final DialogInterface dialogInterface, int which) {
                    // Takes the checked positions when Yes is pressed, so they are the ones the
                    // dialog was shown for.
                    SparseBooleanArray deletePositions = ImageFragment.this.gridView.getCheckedItemPositions();
                    for (int i = deletePositions.size() - 1; i >= 0; i--) {
                        if (deletePositions.valueAt(i)) {
                            String path = (String) ImageFragment.this.gridView.getItemAtPosition(deletePositions.keyAt(i));
                            File localFile = new File(path);
                            try {
                                if ((localFile.exists()) && (localFile.isFile())) {
                                    localFile.delete();
                                    ImageFragment.this.adapter.remove(path);
                                }
                            } catch (Exception localException) {
                                localException.printStackTrace();
                            }
                        }
                    }
                    // Only a ticked checkbox together with Yes stores false. Declining never
                    // changes the preference, so the notice returns next time.
                    if (checkBox.isChecked()) {
                        preferences.edit().putBoolean("show_notice_image", false).apply();
                    }
                    Toast.makeText(ImageFragment.this.activity, "Done! :)", Toast.LENGTH_SHORT).show();
                    // Ends the mode, then reloads so the grid matches the folder after the
                    // deletes.
                    actionMode.finish();
                    ImageFragment.this.reloadImages();
                }
            }


            // Handles Nope: nothing is deleted and the preference is left as it was.
            private class NegativeClickListener implements DialogInterface.OnClickListener {
                private final ActionMode actionMode;

                public NegativeClickListener(ActionMode actionMode) {
                    this.actionMode = actionMode;
                }

                public void onClick(final DialogInterface dialogInterface, int i) {
                    // The mode's destroy callback calls clearSelection again, and clearing an
                    // already cleared grid changes nothing.
                    ImageFragment.this.clearSelection();
                    actionMode.finish();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so any OK result reloads the list and restores the
        // saved scroll state.
        if (resultCode == Activity.RESULT_OK) {
            reloadImages();
            gridView.onRestoreInstanceState(savedGridState);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = MainActivity.getInstance();
    }

    /**
     * Rebuilds the grid from disk. It is called by swipe refresh, after deletes and on an OK
     * result from the viewer.
     */
    public void reloadImages() {
        selectionMode = false;
        // The mode is finished before the adapter is swapped, so its destroy callback clears
        // checks on the grid that is still shown.
        if (currentActionMode != null) {
            currentActionMode.finish();
        }
        // The views are looked up again through getView() rather than taken from the fields.
        SwipeRefreshLayout localSwipeRefreshLayout = getView().findViewById(R.id.ref);
        GridView localGridView = getView().findViewById(R.id.gridview);
        // cancel(true) may interrupt the worker thread; the loop in loadFiles also checks
        // isCancelled after each file.
        loadTask.cancel(true);
        // The cancelled task never reaches onPostExecute, so its refresh indicator is turned off
        // here; the new task's onPreExecute turns it on again until the listing is in.
        localSwipeRefreshLayout.setRefreshing(false);
        // A fresh adapter is installed; the cancelled task never hands its paths to any adapter.
        this.adapter = new ImageAdapter(this.activity);
        localGridView.setAdapter(this.adapter);
        // A task runs only once, so every reload creates a new one bound to the new adapter.
        loadTask = new LoadImagesTask(this, localSwipeRefreshLayout, adapter);
        loadTask.execute();
    }

    /**
     * Opens the tapped image in ImageViewer; when the activity is a MainActivity, an interstitial
     * is shown first.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            try {
                if (activity instanceof MainActivity) {
                    DebugLog.log("Yes", "Done");
                    ((MainActivity) activity).showInterstitialAd();
                }
                Intent intent = new Intent(activity, ImageViewer.class);
                // The viewer gets the tapped position and the adapter's full path list, so it can
                // page through all listed images.
                intent.putExtra("position", position);
                intent.putExtra("list", adapter.getPaths());
                // Request code 101. Whatever the result, onActivityResult(int, int, Intent) reacts only to the
                // result code.
                startActivityForResult(intent, 101);
            } catch (Throwable ex) {
                // Any failure in this handler, including from the ad call, is rethrown as
                // NoClassDefFoundError carrying the original message.
                throw new NoClassDefFoundError(ex.getMessage());
            }
        }
    };

    /**
     * Lists the status folder on a worker thread; the image paths found reach the adapter it was
     * given on the UI thread.
     */
    public static class LoadImagesTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set once by the constructor; onPreExecute uses both without a null check.
         */
        SwipeRefreshLayout swipeRefreshLayout;
        ImageAdapter adapter;
        /**
         * Filled on the worker thread and read on the UI thread only after doInBackground has
         * returned. A task runs once, so the list is never reused.
         */
        private final ArrayList<String> found = new ArrayList<>();
        private final ImageFragment owner;


        public LoadImagesTask(ImageFragment owner, SwipeRefreshLayout swipeRefreshLayout, ImageAdapter adapter) {
            this.owner = owner;
            this.swipeRefreshLayout = swipeRefreshLayout;
            this.adapter = adapter;
        }

        /**
         * Lists the status folder under the external storage root and keeps the image paths,
         * newest first.
         */
        protected Void loadFiles(final Void... paramArrayOfVoid) {
            File[] arrayOfFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/WhatsApp/Media/.Statuses/").listFiles();
            // Sorts by last-modified time, newest first, so the grid opens with the most recent
            // status; arrays of zero entries are not sorted.
            if (arrayOfFile != null && arrayOfFile.length >= 1)
                Arrays.sort(arrayOfFile, org.apache.commons.io.comparator.LastModifiedFileComparator.LASTMODIFIED_REVERSE);
            // listFiles returns null when the folder is missing or can't be read, and then nothing
            // is found and the grid stays empty.
            if (arrayOfFile != null) {
                int i = arrayOfFile.length;
                for (int j = 0; j < i; j++) {
                    File localFile = arrayOfFile[j];
                    // Only entries that StatusUtils.isImage accepts are kept.
                    if (StatusUtils.isImage(localFile)) {
                        this.found.add(localFile.getAbsolutePath());
                    }
                    // Cancellation is checked after each file, so a cancelled task stops at the
                    // next entry. A cancelled AsyncTask gets onCancelled instead of onPostExecute,
                    // so its paths never reach the adapter.
                    if (isCancelled())
                        break;
                }
            }
            // The result travels in the found list, not in the return value.
            return null;
        }

        protected void onLoadFinished(final Void paramVoid) {
            // Runs on the UI thread after the listing, so the paths are added and the grid is
            // refreshed once per load.
            for (String path : this.found) this.adapter.add(path);
            this.adapter.notifyDataSetChanged();
            if ((this.swipeRefreshLayout != null) && (this.swipeRefreshLayout.isRefreshing()))
                this.swipeRefreshLayout.setRefreshing(false);
            // The paths are in the adapter and the spinner is off before the base onPostExecute
            // runs.
            super.onPostExecute(paramVoid);
        }

        /**
         * Runs on the worker thread; all file access happens here.
         */
        protected Void doInBackground(final Void... paramVarArgs) {
            return loadFiles(paramVarArgs);
        }

        /**
         * AsyncTask skips this for a cancelled task, so a cancelled load never adds its paths.
         */
        protected void onPostExecute(final Void paramVoid) {
            onLoadFinished(paramVoid);
        }

        /**
         * Runs on the UI thread before the worker starts. It empties the adapter so stale images
         * vanish at once, and shows the spinner until onLoadFinished turns it off.
         */
        protected void onPreExecute() {
            this.adapter.clear();
            this.swipeRefreshLayout.setRefreshing(true);
            super.onPreExecute();
        }
    }
}
