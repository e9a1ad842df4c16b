/*
 * Shows the video files of one fixed statuses folder on external storage in a grid, newest first,
 * and lets the user open, select, delete, save to the gallery or share them. onCreateView builds
 * the grid and adapter and starts a LoadStatusesTask, which lists the folder on a background
 * thread and fills the adapter on the UI thread. Pull-to-refresh, finished deletes and an OK
 * result from the player all go through reloadStatuses, which ends any action mode, cancels the
 * running task and starts a fresh adapter and task. The static fields are shared by every
 * instance: onPause stores the grid's scroll state and onResume restores it once storage
 * permission is held. In multi-choice mode the grid's checked positions and the adapter's
 * selection flags are kept in step.
 */
package com.selletor.statusviewer;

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

import com.selletor.adapter.VideoAdapter;
import com.selletor.gsmarea.stock.PsActivity;
import com.selletor.gsmarea.stock.core.MainActivity;
import com.selletor.gsmarea.viewers.VideoPlayer;
import com.selletor.utils.DebugLog;
import com.selletor.utils.StatusUtils;
import com.statussaverteam.statussaver.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class VideoListFragment extends Fragment {

    /**
     * Static, so it outlives this fragment instance; written on every pause and read back on
     * resume.
     */
    public static Parcelable savedListState;
    /**
     * True only while a contextual action mode is open; cleared on view creation, when the mode is
     * destroyed and on reload.
     */
    public static boolean multiSelectActive;
    public static ActionMode actionMode;		//currently active action mode, finished on pause and on reload
    private StatusUtils mediaUtils;
    private GridView gridView;
    private SwipeRefreshLayout refreshLayout;		//pull down to refresh layout
    /**
     * Replaced on every reload, so the listeners below always read the field at call time rather
     * than keeping an old adapter.
     */
    private VideoAdapter adapter;
    private Activity activity;
    private LoadStatusesTask loadTask;			//will load videos in background

    @Override
    public void onResume() {
        super.onResume();
        // Taken again on every resume from PsActivity rather than from getActivity.
        activity = PsActivity.getInstance();

        // Without storage permission the splash screen is opened and the saved scroll state is not
        // applied.
        if(!StatusUtils.hasStoragePermission((AppCompatActivity)activity)) {
            StatusUtils.openSplash((AppCompatActivity)activity);
        } else {
            // gridView is null before onCreateView has run, and savedListState stays null until
            // the first pause.
            if(gridView != null && savedListState != null) {
                gridView.onRestoreInstanceState(savedListState);
            }
        }

        Log.d("", "OnResume() called Ps VideoFrag");
    }

    @Override
    public void onPause() {
        // Finishing the mode here unchecks every selected tile through onDestroyActionMode, so the
        // state saved below holds no selection.
        if (actionMode != null) {
            actionMode.finish();
        }
        savedListState = gridView.onSaveInstanceState();
        super.onPause();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Needed before onCreateView, because StatusUtils and VideoAdapter are built with this
        // activity.
        activity = PsActivity.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vimo, container, false);
        // Reset because the static flag may still hold a value left by an earlier instance.
        multiSelectActive = false;		//by default its false

        mediaUtils = new StatusUtils(activity);

        gridView = view.findViewById(R.id.gridview);
        refreshLayout = view.findViewById(R.id.ref);

        //set colors to color scheme in refresh layout
        refreshLayout.setColorScheme(R.color.colorAccent, R.color.colorPrimary);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadStatuses();
            }
        });

        //initializing adapter for grid view
        adapter = new VideoAdapter(activity);
        gridView.setAdapter(adapter);

        // The task clears this adapter and turns the spinner on before listing the folder.
        loadTask = new LoadStatusesTask(this, refreshLayout, adapter);
        loadTask.execute();

        //open selected media item in video player for viewing
        gridView.setOnItemClickListener(itemClickListener);
        // A long press starts the contextual action mode; a plain tap goes to itemClickListener.
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False tells the framework the menu was not changed.
                return false;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                  long id, boolean checked) {

                // The title is the checked count, e.g. "3". The adapter is toggled only when its
                // flag differs from the new state, so repeated calls cannot flip it twice, and
                // positions past the adapter's count are skipped.
                mode.setTitle("" + gridView.getCheckedItemCount());

                //this will set the selection in adapter and highlight the img for user feedback
                if (position < adapter.getCount() && adapter.getSelectedStates().get(position) != checked) adapter.toggleSelection(position);
                // we have multi select active, but not while onDestroyActionMode (which drops
                // actionMode first) unchecks the items
                multiSelectActive = actionMode != null;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.cab, menu);
                // Kept so onPause and reloadStatuses can finish the mode from outside these
                // callbacks.
                actionMode = mode;
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

                multiSelectActive = false;		//now we dont have multiselect after destroying cab
                actionMode = null;
                // With an empty list there is nothing checked to undo.
                if(adapter != null && adapter.getPaths() != null && adapter.getPaths().size() > 0) {
                    // Each setItemChecked(false) below calls onItemCheckedStateChanged, which
                    // clears the adapter's highlight; actionMode is already null, so
                    // multiSelectActive stays false.
                    SparseBooleanArray toDeleteArray = gridView.getCheckedItemPositions();

                    for(int i = toDeleteArray.size()-1; i >= 0; i--) {
                        if(toDeleteArray.valueAt(i)) {

                            //now we have unselected all the check boxes. so color for all of them will be changed to !itemselect
                            DebugLog.log("Position", toDeleteArray.valueAt(i)+" KEY: " + toDeleteArray.keyAt(i));
                            gridView.setItemChecked(toDeleteArray.keyAt(i), false);
                        }
                    }
                }
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode,
                                               MenuItem item) {

                switch(item.getItemId()) {
                    case R.id.chk_unchk:
                        // Acts as select-all toggle: with 5 tiles and 3 checked all 5 become
                        // checked, and only when all 5 are checked are they all cleared.
                        if(gridView.getCount() == gridView.getCheckedItemCount()) {
                            for(int i = 0, size = gridView.getCount(); i < size; i++) {
                                gridView.setItemChecked(i, false);
                            }

                        } else {
                            for(int i = 0, size = gridView.getCount(); i < size; i++) {
                                gridView.setItemChecked(i, true);
                            }
                        }
                        break;

                    case R.id.delete:
                        // Notice layout with a "don't show again" checkbox, built fresh for each
                        // delete request.
                        View view = LayoutInflater.from(activity).inflate(R.layout.multi_delete_notice, null);
                        TextView textView = view.findViewById(R.id.notice_text);
                        AppCompatCheckBox checkBox = view.findViewById(R.id.notice_checkbox);
                        checkBox.setChecked(false);	//user hasnt checked do not show again
                        checkBox.setTextColor(textView.getCurrentTextColor());

                        // The preference file and its key share one name; the key defaults to
                        // true, so the notice is shown until the user opts out.
                        SharedPreferences preferences = activity.getSharedPreferences(
                                "ps_show_notice_video", Context.MODE_PRIVATE);

                        boolean shouldShowNotice = preferences.getBoolean("ps_show_notice_video", true);
                        // When the notice is shown, deletion waits for its Yes button; the dialog
                        // cannot be cancelled, so Yes or Nope always ends the mode.
                        if(shouldShowNotice) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                                    .setView(view)
                                    .setCancelable(false)
                                    .setPositiveButton("Yes", new DeleteClickListener(checkBox, preferences, mode))
                                    .setNegativeButton("Nope", new CancelClickListener(mode));

                            builder.create().show();
                        } else {	//user doesnt want to see notice
                            // Positions are walked from the highest down, so removing an item from
                            // the adapter does not move those still to be visited.
                            SparseBooleanArray sel = gridView.getCheckedItemPositions();
                            for(int i = sel.size()-1; i >= 0; i--) {
                                if(sel.valueAt(i)) {
                                    // Each grid item is the absolute path string the load task
                                    // collected.
                                    String item2 = (String) gridView.getItemAtPosition(sel.keyAt(i));
                                    File videoFile = new File(item2);
                                    try {
                                        // Only existing regular files are deleted and dropped from
                                        // the adapter; an exception on one file is printed and the
                                        // loop moves on.
                                        if(videoFile.exists() && videoFile.isFile()) {
                                            videoFile.delete();
                                            adapter.remove(item2);
                                        }
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                            mode.finish();		//going to reload the GridView so finish CABhere only
                            // The grid is then rebuilt from what is left on disk.
                            reloadStatuses();
                        }
                        break;

                    case R.id.save:
                        // Every checked file is passed to StatusUtils.saveToGallery; the toast
                        // does not depend on the outcome.
                        SparseBooleanArray sel = gridView.getCheckedItemPositions();
                        for(int i = sel.size()-1; i >= 0; i--) {
                            if(sel.valueAt(i)) {
                                String item2 = (String) gridView.getItemAtPosition(sel.keyAt(i));
                                File file2 = new File(item2);
                                StatusUtils.saveToGallery(file2);
                            }
                        }

                        Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                        // Finishing the mode clears the checks through onDestroyActionMode.
                        mode.finish();
                        break;

                    case R.id.repost:
                        // Content URIs come from the FileProvider whose authority is the package
                        // name plus ".provider", e.g. package "a.b" gives "a.b.provider".
                        ArrayList<Uri> videoUris = new ArrayList<>();
                        SparseBooleanArray checked = gridView.getCheckedItemPositions();
                        for(int i = checked.size()-1; i >= 0; i--) {
                            if(checked.valueAt(i)) {
                                String item3 = (String) gridView.getItemAtPosition(checked.keyAt(i));
                                File videoFile = new File(item3);
                                Uri uri = FileProvider.getUriForFile(activity, new StringBuffer().append(activity.getPackageName()).append(".provider").toString(), videoFile);
                                videoUris.add(uri);
                            }
                        }

                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {	//N = Nougat

                            Intent share = new Intent();
                            share.setType("video/*");
                            // One URI goes out as a single EXTRA_STREAM with ACTION_SEND; two or
                            // more go as a list with ACTION_SEND_MULTIPLE.
                            if(videoUris.size() == 1) {	//there is only one item to share
                                share.setAction(Intent.ACTION_SEND);
                                share.putExtra(Intent.EXTRA_STREAM, videoUris.get(0));
                            } else {	//share multiple
                                share.setAction(Intent.ACTION_SEND_MULTIPLE);
                                share.putParcelableArrayListExtra(Intent.EXTRA_STREAM,videoUris);
                            }

                            share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            startActivity(Intent.createChooser(share, "Share Video(s) Via"));
                        } else {
                            ArrayList<Uri> fileUris = new ArrayList<>();
                            SparseBooleanArray checkedFiles = gridView.getCheckedItemPositions();
                            for(int i = checkedFiles.size()-1; i >= 0; i--) {
                                if(checkedFiles.valueAt(i)) {
                                    String item3 = (String) gridView.getItemAtPosition(checkedFiles.keyAt(i));
                                    File videoFile = new File(item3);
                                    Uri uri = Uri.parse(new StringBuffer().append("file://").append(videoFile.getAbsolutePath()).toString());
                                    fileUris.add(uri);
                                }
                            }

                            Intent share = new Intent();
                            share.setType("video/*");
                            if(fileUris.size() == 1) {	//there is only one item to share
                                share.setAction(Intent.ACTION_SEND);
                                share.putExtra(Intent.EXTRA_STREAM, fileUris.get(0));
                            } else {	//share multiple
                                share.setAction(Intent.ACTION_SEND_MULTIPLE);
                                share.putParcelableArrayListExtra(Intent.EXTRA_STREAM,fileUris);
                            }
                            // Unlike delete and save, sharing leaves the action mode and its
                            // selection open.
                            startActivity(Intent.createChooser(share, "Share Video(s) Via"));
                        }
                        break;

                    default:
                        // Returning false lets other menu items fall through to default handling.
                        return false;
                }
                return true;
            }
            // Holds the checkbox, preference file and action mode captured when the dialog was
            // built, because the delete runs only after Yes is pressed.
            class DeleteClickListener implements DialogInterface.OnClickListener {
                private final AppCompatCheckBox checkBox;
                private final SharedPreferences preferences;
                private final ActionMode actionMode;

                DeleteClickListener(AppCompatCheckBox checkBox, SharedPreferences prefs, ActionMode mActionMode) {
                    this.checkBox = checkBox;
                    this.preferences = prefs;
                    this.actionMode = mActionMode;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Read at click time; the mode is still open, so the checked positions are
                    // those the user chose.
                    SparseBooleanArray toDeleteArray = gridView.getCheckedItemPositions();
                    for(int i = toDeleteArray.size()-1; i >= 0; i--) {
                        if(toDeleteArray.valueAt(i)) {
                            String item = (String) gridView.getItemAtPosition(toDeleteArray.keyAt(i));
                            File videoFile = new File(item);
                            try {
                                if(videoFile.exists() && videoFile.isFile()) {
                                    videoFile.delete();
                                    adapter.remove(item);
                                }
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // The opt-out is stored only on Yes, so pressing Nope leaves the notice on for
                    // next time.
                    if(checkBox.isChecked()) {	//user has checked the "dont show again" box
                        preferences.edit().putBoolean("ps_show_notice_video", false).apply();
                    }

                    Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                    actionMode.finish();		//going to reload the GridView so finish CAB here only
                    reloadStatuses();
                }
            }

            // Ends the action mode on Nope, which unchecks all tiles without deleting anything.
            class CancelClickListener implements DialogInterface.OnClickListener {
                private final ActionMode mode;

                CancelClickListener(ActionMode actionMode) {
                    this.mode = actionMode;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mode.finish();
                }
            }
        });
        return view;
    }

    //this method will clear the old adapter and set a fresh adapter to gridview
    private void reloadStatuses() {
        // Cleared here as well as in onDestroyActionMode, for the case where no mode is open.
        multiSelectActive = false;
        if(actionMode != null) {		//finish the currently active CAB with its selection
            actionMode.finish();
        }

        // Both views are looked up again through getView; these locals shadow the fields of the
        // same name.
        SwipeRefreshLayout refreshLayout = getView().findViewById(R.id.ref);
        GridView gridView = getView().findViewById(R.id.gridview);
        // The old task keeps a reference to the old adapter. Cancelling it stops it between files,
        // and it never reaches onPostExecute, so it fills no list and its indicator is switched
        // off here; the new task's onPreExecute turns it on again until the listing is in.
        loadTask.cancel(true);
        refreshLayout.setRefreshing(false);
        // The new adapter starts empty; the new task fills it once its listing is done.
        adapter = new VideoAdapter(activity);		//new adapter
        gridView.setAdapter(adapter);	//old adapter will be replaced by new adapter and gridview will be loaded again

        loadTask = new LoadStatusesTask(this, refreshLayout, adapter);
        loadTask.execute(); //run loadTask again
    }

    /**
     * A tap shows an interstitial ad when the host is MainActivity, then opens VideoPlayer with
     * the full path list and the tapped index, e.g. the third tile sends position 2.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            try {
                if (activity instanceof MainActivity) {
                    DebugLog.log("Yes", "Done");
                    ((MainActivity) activity).showInterstitialAd();
                }

                Intent intent = new Intent(activity, VideoPlayer.class);
                intent.putExtra("list",adapter.getPaths());
                intent.putExtra("position", position);
                // Request code 101; onActivityResult reacts to an OK result. Any failure in this
                // block is rethrown as NoClassDefFoundError carrying the original message.
                startActivityForResult(intent,101);
            }
            catch (Throwable throwable){
                throw new NoClassDefFoundError(throwable.getMessage());

            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so any OK result triggers a reload.
        if(resultCode == Activity.RESULT_OK) {
            reloadStatuses();
        }
    }

    //class that loads videos in background
    public static class LoadStatusesTask extends AsyncTask<Void, String, Void> {

        /**
         * Bound to one adapter and one refresh layout for its whole life; a reload builds a new
         * task rather than reusing this one.
         */
        VideoAdapter adapter;
        SwipeRefreshLayout refreshLayout;
        private final VideoListFragment fragment;
        /**
         * Filled on the background thread and read only in onPostExecute on the UI thread, after
         * doInBackground has returned.
         */
        private final ArrayList<String> found = new ArrayList<>();

        public LoadStatusesTask(VideoListFragment fragment, SwipeRefreshLayout refresh, VideoAdapter adapter) {
            this.fragment = fragment;
            this.refreshLayout = refresh;
            this.adapter = adapter;
        }

        @Override
        protected void onPreExecute() {
            // Clears whatever the adapter held, so the grid is empty until the new listing
            // arrives.
            adapter.clear();
            refreshLayout.setRefreshing(true);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // A fixed folder under the external storage root; no other location is scanned.
            File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/parallel_intl/0/WhatsApp/Media/.Statuses");
            // listFiles returns null when the folder is missing or cannot be read; then nothing is
            // found and the grid stays empty.
            File files[] = directory.listFiles();
            if(files != null && files.length >= 1) {
                // Commons IO's reverse last-modified comparator puts the newest file first.
                Arrays.sort(files, org.apache.commons.io.comparator.LastModifiedFileComparator.LASTMODIFIED_REVERSE);
                Log.d("", "Sorted Array");
            }
            if(files != null) {
                for(File file : files) {
                    // Files that StatusUtils.isVideo rejects are skipped and never reach the
                    // adapter.
                    if(StatusUtils.isVideo(file)) {
                        found.add(file.getAbsolutePath());
                    }

                    // Cancellation is checked after each file, so a cancelled task stops between
                    // files.
                    if (isCancelled())
                        break;

                }
            }

            return null;
        }


        /**
         * Adds every collected path and ends the spinner if it is still showing.
         */
        protected void showResults(Void result) {
            // On the UI thread the paths are added and the grid is refreshed once, not per file.
            for (String path : found) adapter.add(path);
            adapter.notifyDataSetChanged();
            if(refreshLayout != null && refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPostExecute(Void result) {
            // The framework calls this only for a task that was not cancelled, so a superseded
            // task never fills its adapter.
            showResults(result);
        }
    }
}
