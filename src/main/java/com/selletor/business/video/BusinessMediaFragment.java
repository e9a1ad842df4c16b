/*
 * Lists the image files found in a fixed status folder under external storage in a grid, and lets
 * the user act on several at once. A background LoadFilesTask scans the folder and fills the
 * ImageAdapter on the UI thread. refreshList replaces both the adapter and the task on
 * pull-to-refresh, after a delete, or when the viewer returns OK. A long press opens a contextual
 * action mode whose menu checks or unchecks all, saves to the gallery, shares, or deletes the
 * checked files. actionMode, selectionActive and savedListState are public static, so every
 * instance shares them.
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

import com.selletor.adapter.ImageAdapter;
import com.selletor.gsmarea.stock.BusinessActivity;
import com.selletor.gsmarea.viewers.ImageViewer;
import com.selletor.utils.DebugLog;
import com.selletor.utils.StatusUtils;
import com.statussaverteam.statussaver.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class BusinessMediaFragment extends Fragment {
	/**
	 * Grid scroll state saved in onPause and restored in onResume; being static, it outlives this
	 * fragment instance.
	 */
	public static Parcelable savedListState;
	/**
	 * True only while a selection mode is open; reset by onDestroyActionMode, refreshList and each
	 * new view.
	 */
	public static boolean selectionActive;
	/**
	 * Non-null exactly while a contextual mode runs: set in onCreateActionMode and cleared in
	 * onDestroyActionMode.
	 */
	public static ActionMode actionMode;
	private GridView gridView;
	private LoadFilesTask loadTask;
	private StatusUtils fileUtils;
	private Activity activity;
	private SwipeRefreshLayout swipeRefresh;
	private ImageAdapter adapter;

	@Override
	public void onResume() {
		super.onResume();

		// Refetched on every resume. The permission check and splash both cast it to
		// AppCompatActivity, which throws if it is anything else.
		activity = BusinessActivity.getInstance();
		if (!StatusUtils.hasStoragePermission((AppCompatActivity) activity)) {
			StatusUtils.openSplash((AppCompatActivity) activity);
		} else {
			// Restores only when a view exists and a state was saved; otherwise the grid stays
			// where it is.
			if (gridView != null && savedListState != null) {
				gridView.onRestoreInstanceState(savedListState);
			}

		}
		Log.d("", "OnResume() called Business ImageFrag");
	}

	@Override
	public void onPause() {
		if (actionMode != null) {
			actionMode.finish();
		}
		// Needs onCreateView to have run, since gridView is used without a null check.
		savedListState = gridView.onSaveInstanceState();
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.imo, container, false);
		// activity is assigned in onCreate(Bundle) and onResume(); whatever it holds here is passed on to
		// StatusUtils and ImageAdapter.
		selectionActive = false;
		fileUtils = new StatusUtils(activity);
		gridView = rootView.findViewById(R.id.gridview);

		swipeRefresh = rootView.findViewById(R.id.ref);
		swipeRefresh.setColorScheme(R.color.colorAccent,
				R.color.colorPrimary
		);

		swipeRefresh.setOnRefreshListener(
				new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						refreshList();
					}
				}
		);

		adapter = new ImageAdapter(activity);
		gridView.setAdapter(adapter);
		// First load: the task clears the adapter and turns the spinner on before scanning.
		loadTask = new LoadFilesTask(BusinessMediaFragment.this, swipeRefresh, adapter);
		loadTask.execute();
		gridView.setOnItemClickListener(itemClickListener);
		// multiple-choice modal selection with a contextual action bar
		gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			@Override
			public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {

				// The title is the count of checked cells, e.g. "3" after three cells are checked.
				actionMode.setTitle(gridView.getCheckedItemCount() + "");

				// The adapter flips its own flag only where it differs from the reported check, so its
				// badges stay in step only while every check change comes through this callback.
				if (position < adapter.getCount() && adapter.getSelectedStates().get(position) != checked) adapter.toggleSelection(position);
				// False while the mode is ending: onDestroyActionMode drops actionMode before its
				// unchecking reports here.
				selectionActive = BusinessMediaFragment.actionMode != null;
				// Any snackbar the activity is showing is dismissed on every check change.
				Snackbar snackbar = BusinessActivity.getSnackbar();
				if (snackbar != null && snackbar.isShown()) {
					snackbar.dismiss();
				}
			}

			@Override
			public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
				actionMode.getMenuInflater().inflate(R.menu.cab, menu);
				// Kept so onPause, refreshList and the selectionActive test can reach the running
				// mode.
				BusinessMediaFragment.actionMode = actionMode;
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
				// false tells the framework the menu was left unchanged.
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
				switch (menuItem.getItemId()) {
					case R.id.chk_unchk: {
						// Unchecks everything only when every cell is checked; otherwise checks
						// everything. With 5 cells and 3 checked, all 5 become checked. Each
						// setItemChecked reports to onItemCheckedStateChanged, which keeps the
						// badges in step.
						if (gridView.getCount() == gridView.getCheckedItemCount()) {
							int fileCount = gridView.getCount();
							for (int i = 0; i < fileCount; i++)
								gridView.setItemChecked(i, false);
						} else {
							int fileCount = gridView.getCount();
							for (int i = 0; i < fileCount; i++)
								gridView.setItemChecked(i, true);
						}

						return true;
					}

					case R.id.save: {
						// Walks checked positions from last to first and acts only on entries
						// whose value is true; keyAt gives the grid position whose path is used.
						SparseBooleanArray checkedItems = gridView.getCheckedItemPositions();
						for (int position = checkedItems.size() - 1; position >= 0; position--) {
							if (checkedItems.valueAt(position)) {
								StatusUtils.saveToGallery(new File((String) gridView.getItemAtPosition(checkedItems.keyAt(position))));
							}
						}
						Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
						// Finishing the mode unchecks the cells through onDestroyActionMode.
						mode.finish();
						return true;
					}

					case R.id.repost: {
						ArrayList<Uri> contentUris = new ArrayList<>();
						SparseBooleanArray checkedItems = gridView.getCheckedItemPositions();
						for (int position = checkedItems.size() - 1; position >= 0; position--) {
							if (checkedItems.valueAt(position)) {
								// Content URIs use the authority package name plus ".provider".
								// This list is built on every API level but sent only on N and
								// later.
								contentUris.add(FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File((String) gridView.getItemAtPosition(checkedItems.keyAt(position)))));
							}
						}
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {

							Intent share = new Intent();
							share.setType("image/*");
							// Exactly one file goes with ACTION_SEND; any other count, zero
							// included, goes as ACTION_SEND_MULTIPLE with the whole list.
							if (contentUris.size() == 1) {
								share.setAction(Intent.ACTION_SEND);
								share.putExtra(Intent.EXTRA_STREAM, contentUris.get(0));
							} else {
								share.setAction(Intent.ACTION_SEND_MULTIPLE);
								share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, contentUris);
							}
							share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							BusinessMediaFragment.this.startActivity(Intent.createChooser(share, "Share Image(s) Via"));
						} else {
							ArrayList<Uri> uris = new ArrayList<>();
							SparseBooleanArray checkedItems2 = gridView.getCheckedItemPositions();
							for (int position = checkedItems2.size() - 1; position >= 0; position--) {
								if (checkedItems2.valueAt(position)) {
									uris.add(Uri.parse("file://" + new File((String) gridView.getItemAtPosition(checkedItems2.keyAt(position))).getAbsolutePath()));
								}
							}
							Intent share = new Intent();
							share.setType("image/*");
							if (uris.size() == 1) {
								share.setAction(Intent.ACTION_SEND);
								share.putExtra(Intent.EXTRA_STREAM, uris.get(0));
							} else {
								share.setAction(Intent.ACTION_SEND_MULTIPLE);
								share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
							}
							BusinessMediaFragment.this.startActivity(Intent.createChooser(share, "Share Image(s) Via"));
						}
						// The mode stays open after sharing, so the cells remain checked.
						return true;
					}
					case R.id.delete: {
						LayoutInflater layoutInflater = LayoutInflater.from(activity);
						View view = layoutInflater.inflate(R.layout.multi_delete_notice, null);
						TextView title = view.findViewById(R.id.notice_text);
						AppCompatCheckBox checkBox = view.findViewById(R.id.notice_checkbox);
						checkBox.setChecked(false);
						checkBox.setTextColor(title.getCurrentTextColor());
						// The preference file and key share one name. A missing key reads as true,
						// so the notice shows until the user ticks its checkbox.
						SharedPreferences prefs = activity.getSharedPreferences("business_show_notice_image", Context.MODE_PRIVATE);
						if (prefs.getBoolean("business_show_notice_image", true)) {
							new AlertDialog.Builder(activity)
									.setView(view)
									.setCancelable(false)
									.setPositiveButton("Yes", new ConfirmDeleteListener(checkBox, prefs, mode))
									.setNegativeButton("Nope", new CancelListener(mode))

									.create()
									.show();
						} else {
							// Without the notice, files are deleted at once, last position first.
							// Only existing regular files are deleted and removed from the
							// adapter, and an exception on one file is printed while the loop goes
							// on.
							SparseBooleanArray checkedItems = gridView.getCheckedItemPositions();
							for (int position = checkedItems.size() - 1; position >= 0; position--) {
								if (checkedItems.valueAt(position)) {
									String path = (String) gridView.getItemAtPosition(checkedItems.keyAt(position));
									File file = new File(path);
									try {
										if (file.exists() && file.isFile()) {
											file.delete();
											adapter.remove(path);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
							Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
							mode.finish();
							// The folder is rescanned so the grid matches what is left on disk.
							refreshList();
						}
						return true;
					}
					default:
						return false;
				}
			}

			@Override
			public void onDestroyActionMode(ActionMode actionMode) {
				selectionActive = false;
				BusinessMediaFragment.actionMode = null;
				// Unchecks only when the adapter has paths, last position first. Each uncheck
				// reaches onItemCheckedStateChanged, which turns that cell's badge off.
				if (adapter != null && adapter.getPaths() != null && adapter.getPaths().size() > 0) {
					SparseBooleanArray ids = gridView.getCheckedItemPositions();
					for (int i = ids.size() - 1; i >= 0; i--) {
						if (ids.valueAt(i)) {
							DebugLog.log("Position", "" + ids.valueAt(i) + " KEY: " + ids.keyAt(i));
							gridView.setItemChecked(ids.keyAt(i), false);
						}
					}
				}
			}

			// Runs the same delete loop as the no-notice path. If the checkbox was ticked, it
			// stores false so later deletes skip the dialog.
			class ConfirmDeleteListener implements DialogInterface.OnClickListener {
				private final AppCompatCheckBox checkBox;
				private final SharedPreferences prefs;
				private final ActionMode mode;

				ConfirmDeleteListener(AppCompatCheckBox checkBox, SharedPreferences prefs, ActionMode mode) {
					this.checkBox = checkBox;
					this.prefs = prefs;
					this.mode = mode;
				}

				@Override
				public void onClick(DialogInterface dialog, int which) {
					SparseBooleanArray checkedItems = gridView.getCheckedItemPositions();
					for (int position = checkedItems.size() - 1; position >= 0; position--) {
						if (checkedItems.valueAt(position)) {
							String path = (String) gridView.getItemAtPosition(checkedItems.keyAt(position));
							File file = new File(path);
							try {
								if (file.exists() && file.isFile()) {
									file.delete();
									adapter.remove(path);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					if (checkBox.isChecked()) {
						prefs.edit().putBoolean("business_show_notice_image", false).apply();
					}

					Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
					mode.finish();
					refreshList();

				}
			}

			// "Nope" only ends the mode; no file is touched.
			class CancelListener implements DialogInterface.OnClickListener {
				private final ActionMode actionMode;

				CancelListener(ActionMode actionMode) {
					this.actionMode = actionMode;
				}

				@Override
				public void onClick(DialogInterface dialog, int which) {
					actionMode.finish();
				}
			}
		});

		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any OK result triggers a rescan, whatever the request code; the viewer is started with
		// 101.
		if (resultCode == Activity.RESULT_OK) {
			refreshList();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before onCreateView, which hands it to StatusUtils and the adapter.
		activity = BusinessActivity.getInstance();
	}

	/**
	 * The action mode is finished first, so checked positions do not carry over to the new
	 * adapter. The old task is cancelled before the new adapter replaces its own; cancelled, it
	 * never reaches onPostExecute, so its spinner is turned off here and the new task's
	 * onPreExecute turns it on until the listing is in.
	 */
	public void refreshList() {
		selectionActive = false;
		if (actionMode != null) {
			actionMode.finish();
		}
		// Needs the fragment to have a view; getView() is dereferenced directly.
		SwipeRefreshLayout swipeRefresh = getView().findViewById(R.id.ref);
		GridView gridView = getView().findViewById(R.id.gridview);
		loadTask.cancel(true);
		swipeRefresh.setRefreshing(false);
		adapter = new ImageAdapter(activity);
		gridView.setAdapter(adapter);
		loadTask = new LoadFilesTask(BusinessMediaFragment.this, swipeRefresh, adapter);
		loadTask.execute();
	}

	/**
	 * Opens the viewer at the tapped position with the adapter's whole path list, so the position
	 * indexes that list. Any Throwable from starting it is rethrown as NoClassDefFoundError
	 * carrying only the message.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
			try {
				Intent i = new Intent(activity, ImageViewer.class);
				i.putExtra("position", position);
				i.putExtra("list", adapter.getPaths());
				startActivityForResult(i, 101);
			} catch (Throwable t) {
				throw new NoClassDefFoundError(t.getMessage());
			}
		}
	};

	/**
	 * Static, so it reaches the fragment only through the field passed in. found is filled off the
	 * UI thread and handed to the adapter only in onPostExecute.
	 */
	public static class LoadFilesTask extends AsyncTask<Void, Void, Void> {

		SwipeRefreshLayout swipeRefresh;
		ImageAdapter adapter;
		private final BusinessMediaFragment fragment;
		private final ArrayList<String> found = new ArrayList<>();

		LoadFilesTask(BusinessMediaFragment fragment, SwipeRefreshLayout swipeRefresh, ImageAdapter adapter) {
			this.fragment = fragment;
			this.swipeRefresh = swipeRefresh;
			this.adapter = adapter;
		}

		@Override
		protected void onPreExecute() {
			// The adapter is emptied on the calling thread before the background scan starts
			// listing paths.
			adapter.clear();
			swipeRefresh.setRefreshing(true);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			return loadFiles(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onFilesLoaded(result);
		}

		protected Void loadFiles(Void... params) {
			// listFiles returns null if the folder is missing or unreadable, and then nothing is
			// found.
			File rootPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/.Statuses/");
			File[] fileList = rootPath.listFiles();
			if (fileList != null && fileList.length >= 1) {
				// Newest first by last-modified time: files stamped 300 and 100 come out in the
				// order 300, 100.
				Arrays.sort(fileList, org.apache.commons.io.comparator.LastModifiedFileComparator.LASTMODIFIED_REVERSE);
			}

			if (fileList != null) {
				for (File aFileList : fileList) {
					// Only files that StatusUtils.isImage accepts are listed. Cancellation is
					// checked after each file.
					if (StatusUtils.isImage(aFileList)) {
						found.add(aFileList.getAbsolutePath());
					}
					if (this.isCancelled()) {
						break;
					}
				}
			}
			return null;
		}

		protected void onFilesLoaded(Void result) {
			// A cancelled AsyncTask skips onPostExecute, so a task replaced by refreshList never
			// adds or notifies here. This runs on the UI thread.
			for (String path : found) adapter.add(path);
			adapter.notifyDataSetChanged();

			// Turns the spinner off only if it is still on.
			if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
				swipeRefresh.setRefreshing(false);
			}
			super.onPostExecute(result);
		}
	}
}
