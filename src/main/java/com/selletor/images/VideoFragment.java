/*
 * Shows the videos found in the WhatsApp status folder as a grid and lets the user play, save,
 * share or delete them. A static LoadVideosTask lists the folder off the main thread and fills a
 * VideoAdapter. reloadVideos cancels that task and starts a new one with a new adapter after a
 * delete, a pull-to-refresh or an OK result from the player. Tapping a cell opens VideoPlayer; a
 * long press enters a modal multi-select mode whose menu acts on the checked cells. The current
 * action mode, the grid's scroll state and a selection flag are static fields, so every instance
 * of the fragment shares them.
 */
package com.selletor.images;

import android.app.Activity;
import android.app.AlertDialog;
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
import com.selletor.gsmarea.stock.core.MainActivity;
import com.selletor.gsmarea.viewers.VideoPlayer;
import com.selletor.utils.DebugLog;
import com.selletor.utils.StatusUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class VideoFragment
		extends Fragment
{
	private GridView			gridView;
	private SwipeRefreshLayout	refreshLayout;
	private LoadVideosTask		loadTask;
	private VideoAdapter		adapter;
	private Activity			activity;
	/**
	 * Grid scroll state captured in onPause and reapplied in onResume. Because it is static, it
	 * outlives a recreated fragment within the same process.
	 */
	public static Parcelable	savedListState;
	private StatusUtils			fileHelper;
	/**
	 * True while a multi-select mode is running. It is reset by onCreateView, reloadVideos and
	 * onDestroyActionMode, and recomputed on every check change.
	 */
	private static boolean		selectionActive;	
	/**
	 * The running contextual action mode, or null when there is none. onPause and reloadVideos
	 * finish it through this field, and onItemCheckedStateChanged reads it to tell whether the
	 * mode is ending.
	 */
	public static ActionMode	actionMode	= null;
	
	/**
	 * Opens the player for a tapped cell. The player receives the adapter's whole path list plus
	 * the tapped index, so it can move between videos in grid order.
	 */
	AdapterView.OnItemClickListener itemClickListener	= new AdapterView.OnItemClickListener()
														{
															
															@Override
															public void onItemClick(AdapterView<?> parent,
																	View view, int index, long id)
															{
																// Any failure while starting the player, including
																// one from the ad call, is rethrown as a
																// NoClassDefFoundError that carries only the
																// original message.
																try
																{
																	if (activity instanceof MainActivity)
																	{
																		DebugLog.log("Yes", "Done");
																		((MainActivity) activity)
																				.showInterstitialAd();
																	}
																	Intent intent = new Intent(
																			activity,
																			VideoPlayer.class);
																	intent.putExtra("list",
																			adapter.getPaths());
	
																	intent.putExtra("position", index);
																	
																	
																	// Request code 101 is not checked in
																	// onActivityResult; any RESULT_OK coming back
																	// triggers a reload.
																	startActivityForResult(intent, 101);
																}
																catch (Throwable e)
																{
																	throw new NoClassDefFoundError(
																			e.getMessage());
																}
															}
														};
	;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The activity comes from MainActivity's static accessor, not from getActivity(), and
		// onResume fetches it again. Later code casts it to AppCompatActivity and MainActivity.
		activity = MainActivity.getInstance();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(com.statussaverteam.statussaver.R.layout.vimo, container, false);
		selectionActive = false;
		fileHelper = new StatusUtils(activity);
		gridView = rootView.findViewById(com.statussaverteam.statussaver.R.id.gridview);
		refreshLayout = rootView.findViewById(com.statussaverteam.statussaver.R.id.ref);
		refreshLayout.setColorScheme(com.statussaverteam.statussaver.R.color.colorAccent, com.statussaverteam.statussaver.R.color.colorPrimary);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
										   {
											   
											   @Override
											   public void onRefresh()
											   {
												   reloadVideos();
											   }
										   });
		adapter = new VideoAdapter(activity);
		gridView.setAdapter(adapter);
		// Loading starts as soon as the view is built. The task keeps its own references to the
		// refresh layout and to this adapter, which later reloads replace.
		loadTask = new LoadVideosTask(this, refreshLayout, adapter);
		loadTask.execute();
		gridView.setOnItemClickListener(itemClickListener);
		// Modal multi-choice lets a long press start the contextual action mode. Every later check
		// change is then reported to the listener below.
		gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
		gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener()
											{
												
												@Override
												public boolean onCreateActionMode(
														ActionMode actionMode, Menu menu)
												{
													
													actionMode.getMenuInflater()
															.inflate(com.statussaverteam.statussaver.R.menu.cab, menu);
													// Published statically so code outside the listener
													// can end the mode.
													VideoFragment.actionMode = actionMode;
													return true;
												}
												
												@Override
												public boolean onPrepareActionMode(ActionMode mode,
														Menu menu)
												{
													
													// Returning false tells the framework the menu did
													// not change, so nothing is redrawn here.
													return false;
												}
												
												@Override
												public boolean onActionItemClicked(
														final ActionMode actionMode,
														MenuItem menuItem)
												{
													int checkedCount = gridView.getCheckedItemCount();
													switch (menuItem.getItemId())
													{
														case com.statussaverteam.statussaver.R.id.chk_unchk:
															// Acts as a toggle. For example, with 5 cells and 3
															// checked, all 5 become checked; with all 5 checked,
															// all become unchecked. Each setItemChecked call
															// also reports to onItemCheckedStateChanged, which
															// keeps the adapter's selection in step.
															if (gridView.getCount() == checkedCount)
															{
																int itemCount = gridView.getCount();
																for (int position = 0;
																		position < itemCount;
																		++position)
																{
																	gridView.setItemChecked(position,
																			false);
																}
															}
															else
															{
																int itemCount = gridView.getCount();
																for (int position = 0;
																		position < itemCount;
																		++position)
																{
																	gridView.setItemChecked(position,
																			true);
																}
															}
															return true;
														case com.statussaverteam.statussaver.R.id.save:
															// Saving follows the adapter's own selection array,
															// not the grid's. Entries stored as false (cells
															// unchecked again) are skipped.
															SparseBooleanArray states = adapter.getSelectedStates();
															for (int i = states.size() - 1;
																	i >= 0;
																	i--)
															{
																if (!states.valueAt(i))
																{
																	continue;
																}
																String file = (String) adapter.getItem(states.keyAt(i));
																
																StatusUtils.saveToGallery(new File(file));
															}
															
															Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
															actionMode.finish();
															return true;
														case com.statussaverteam.statussaver.R.id.repost:
															ArrayList<Uri> uris = new ArrayList<>();
															// Sharing reads the grid's checked positions. Each
															// path is resolved through the grid and wrapped
															// according to the platform version below.
															SparseBooleanArray checkedItemPositions = gridView
																	.getCheckedItemPositions();
															for (int i = checkedItemPositions
																	.size() - 1;
																	i >= 0;
																	i--)
															{
																if (!checkedItemPositions.valueAt(i))
																{
																	continue;
																}
																String item = (String) gridView
																		.getItemAtPosition(checkedItemPositions
																				.keyAt(i));
																// From Android N on, each file is exposed through a
																// FileProvider whose authority is the package name
																// followed by ".provider".
																uris.add(FileProvider.getUriForFile(
																		activity,
																		new StringBuffer().append(activity
																				.getPackageName())
																				.append(".provider")
																				.toString(),
																		new File(item)));
															}
															if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
															{
																Intent shareIntent = new Intent();
																shareIntent.setType("video/*");
																// A single video goes out as ACTION_SEND with one
																// stream. Any other count uses ACTION_SEND_MULTIPLE
																// with the whole list.
																if (uris.size() == 1)
																{
																	shareIntent.setAction(Intent.ACTION_SEND);
																	shareIntent.putExtra(Intent.EXTRA_STREAM, uris
																			.get(0));
																}
																else
																{
																	shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
																	shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
																}
																shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
																
																startActivity(Intent.createChooser(shareIntent, "Share Video(s) Via"));
															}
															else
															{
																// Older releases share plain file:// URIs
																ArrayList<Uri> fileUris = new ArrayList<>();
																SparseBooleanArray checkedPositions = gridView
																		.getCheckedItemPositions();
																for (int i = checkedPositions
																		.size() - 1;
																		i >= 0;
																		i--)
																{
																	if (!checkedPositions.valueAt(i))
																	{
																		continue;
																	}
																	String item = (String) gridView
																			.getItemAtPosition(checkedPositions
																					.keyAt(i));
																	fileUris.add(Uri.parse(new StringBuffer()
																			.append("file://")
																			.append(new File(item)
																					.getAbsolutePath())
																			.toString()));
																}
																Intent shareIntent = new Intent();
																shareIntent.setType("video/*");
																if (fileUris.size() == 1)
																{
																	shareIntent.setAction(Intent.ACTION_SEND);
																	shareIntent.putExtra(Intent.EXTRA_STREAM, fileUris
																			.get(0));
																}
																else
																{
																	shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
																	shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
																}
																
																startActivity(Intent.createChooser(shareIntent, "Share Video(s) Via"));
															}
															return true;
														case com.statussaverteam.statussaver.R.id.delete:
															LayoutInflater inflater = LayoutInflater.from(activity);
															// The notice layout is inflated without a parent
															// because it only serves as the dialog's content
															// view.
															View view = inflater.inflate(com.statussaverteam.statussaver.R.layout.multi_delete_notice, null);
															
															TextView noticeText = view.findViewById(com.statussaverteam.statussaver.R.id.notice_text);
															AppCompatCheckBox box = view.findViewById(com.statussaverteam.statussaver.R.id.notice_checkbox);
															box.setChecked(false);
															// The checkbox label takes the notice text's color
															// so both lines of the dialog match.
															box.setTextColor(noticeText.getCurrentTextColor());
															
															// The preferences file and the key share one name. A
															// missing key counts as true, so the confirmation
															// dialog shows until the user ticks the checkbox and
															// confirms.
															SharedPreferences prefs = activity.getSharedPreferences("show_notice_video", Activity.MODE_PRIVATE);
															boolean show = prefs.getBoolean("show_notice_video", true);
															
															// Ask for confirmation unless the user turned the notice off
															if (show)
															{
																new AlertDialog.Builder(activity)
																		.setView(view)
																		.setCancelable(false)
																		.setPositiveButton("Yes", new ConfirmDeleteListener(box, prefs, actionMode))
																		.setNegativeButton("Nope", new CancelDeleteListener(actionMode))
																		.create()
																		.show();
															}
															else
															{
																// Deletes at once without asking. The logic mirrors
																// ConfirmDeleteListener: positions are walked from
																// highest to lowest, so removing an item can only
																// disturb positions that were already handled.
																SparseBooleanArray selectedStates = adapter.getSelectedStates();
																for (int i = selectedStates.size() - 1;
																		i >= 0;
																		i--)
																{
																	if (!selectedStates.valueAt(i))
																	{
																		continue;
																	}
																	String item = (String) adapter.getItem(selectedStates.keyAt(i));
																	File file = new File(item);
																	try
																	{
																		// Paths that are gone or are not plain files are
																		// skipped and stay in the adapter until the reload
																		// that follows.
																		if (!file.exists() || !file.isFile())
																		{
																			continue;
																		}
																		file.delete();
																		adapter.remove(item);
																	}
																	catch (Exception exception)
																	{
																		exception.printStackTrace();
																	}
																}
																Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
																actionMode.finish();
																// Rebuilds the list from disk, so the grid matches
																// whatever the deletes actually left behind.
																reloadVideos();
															}
															return true;
														default:
															return false;
													}
												}
												
												@Override
												public void onDestroyActionMode(ActionMode mode)
												{
													// Cleared before the grid is unchecked below, so the
													// check reports that follow see a null actionMode.
													VideoFragment.selectionActive = false;
													VideoFragment.actionMode = null;
													// Unchecks only the cells still marked true. This
													// clears both the grid's checks and, through
													// onItemCheckedStateChanged, the adapter's selection
													// before the next mode starts. Nothing is done when
													// the adapter has no paths.
													if (adapter != null && adapter.getPaths() != null && adapter.getPaths().size() > 0)
													{
														SparseBooleanArray checkedItemPositions = gridView
																.getCheckedItemPositions();
														for (int i = checkedItemPositions
																.size() - 1;
																i >= 0;
																i--)
														{
															if (checkedItemPositions.valueAt(i))
															{
																DebugLog.log("Position", checkedItemPositions.valueAt(i) + " KEY: " + checkedItemPositions.keyAt(i));
																gridView.setItemChecked(checkedItemPositions
																		.keyAt(i), false);
															}
														}
													}
												}
												
												@Override
												public void onItemCheckedStateChanged(
														ActionMode mode, int position, long id, boolean checked)
												{
													// The mode title is just the number of checked
													// cells; for example, three checked cells give the
													// title "3".
													mode.setTitle(new StringBuffer().append("")
															.append(gridView.getCheckedItemCount())
															.toString());
													// The save and delete paths read the adapter's own
													// selection, so it flips only where it differs from the
													// grid's check (Select all also reports unchanged cells)
													// to stay in step with the grid.
													if (position < adapter.getCount() && adapter.getSelectedStates().get(position) != checked) adapter.toggleSelection(position);
													// False while the mode is ending: onDestroyActionMode drops
													// actionMode before its unchecking reports here.
													selectionActive = actionMode != null;
												}
												
												// Positive button of the delete notice. It deletes
												// the adapter's selected files and, if the checkbox
												// was ticked, stores false so later deletes skip the
												// dialog. It then finishes the mode and reloads.
												class ConfirmDeleteListener
														implements DialogInterface.OnClickListener
												{
													
													private final AppCompatCheckBox			checkBox;
													private final SharedPreferences	prefs;
													private final ActionMode	actionMode;
													
													ConfirmDeleteListener(
															AppCompatCheckBox box,
															SharedPreferences prefs,
															ActionMode mode) {
														this.checkBox = box;
														this.prefs = prefs;
														this.actionMode = mode;
													}
													
													@Override
													public void onClick(DialogInterface dialog,
															int i) {
														// Visits positions in descending key order, skips
														// false entries and missing or non-file paths, and
														// logs but continues past any exception for a single
														// file.
														SparseBooleanArray states = adapter.getSelectedStates();
														for (int j = states.size()-1;
																j >= 0;
																--j)
														{
															String item;
															if (!states.valueAt(j))
															{
																continue;
															}
															item = (String) adapter
																	.getItem(states.keyAt(j));
															File file = new File(item);
															try
															{
																if (!file.exists() || !file.isFile())
																{
																	continue;
																}
																file.delete();
																adapter.remove(item);
															}
															catch (Exception exception)
															{
																exception.printStackTrace();
																continue;
															}
														}
														// The preference is written only on confirmation, so
														// ticking the box and then pressing Nope leaves the
														// notice on.
														if (this.checkBox.isChecked())
														{
															this.prefs.edit().putBoolean("show_notice_video", false).apply();
														}
														Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
														this.actionMode.finish();
														reloadVideos();
													}
												}
												
												// Negative button of the delete notice. It only ends
												// the action mode, which in turn clears all checks
												// through onDestroyActionMode.
												class CancelDeleteListener
														implements DialogInterface.OnClickListener
												{
													
													private final ActionMode	actionMode;
													
													CancelDeleteListener(
															ActionMode actionMode) {
														this.actionMode = actionMode;
													}
													
													@Override
													public void onClick(DialogInterface dialog,
															int i) {
														this.actionMode.finish();
													}
													
													
												}
											}
				);
		return rootView;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
			super.onActivityResult(requestCode, resultCode, intent);
			// The player reports RESULT_OK when the listing should be rebuilt. Any other result
			// leaves the grid untouched.
			if (resultCode == Activity.RESULT_OK) {
				reloadVideos();
			}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		activity = MainActivity.getInstance();
		// Without storage permission the splash screen is opened instead of restoring the grid.
		// The folder listing depends on external storage.
		if (!StatusUtils.hasStoragePermission((AppCompatActivity) activity))
		{
			StatusUtils.openSplash((AppCompatActivity) activity);
		}
		else
		{
			if (gridView != null)
			{
				// Restores the scroll position saved in onPause, if there is one.
				if (savedListState != null)
				{
					gridView.onRestoreInstanceState(savedListState);
				}
			}
		}
		
		
		
		Log.d("", "OnResume() called VideoFrag");
	}
	
	@Override
	public void onPause()
	{
		// The mode is ended before the grid state is saved, so the saved state does not carry a
		// live selection.
		if (actionMode != null)
		{
			actionMode.finish();
		}
		savedListState = gridView.onSaveInstanceState();
		super.onPause();
	}
	
	private void reloadVideos()
	{
		selectionActive = false;
		if (actionMode != null)
		{
			actionMode.finish();
		}
		// Views are looked up through getView(), so this method may only run while the fragment's
		// view exists.
		SwipeRefreshLayout swipeLayout = getView().findViewById(com.statussaverteam.statussaver.R.id.ref);
		GridView gridView = getView().findViewById(com.statussaverteam.statussaver.R.id.gridview);
		// The old task stops at its next isCancelled check. A cancelled task never reaches
		// onPostExecute, so its paths reach no adapter and its indicator is switched off here; the
		// new task's onPreExecute switches it on again until the listing is in.
		loadTask.cancel(true);
		swipeLayout.setRefreshing(false);
		// A new adapter is used for each reload, so the cancelled task's adapter is never attached
		// to the grid again.
		adapter = new VideoAdapter(this.activity);
		gridView.setAdapter(adapter);
		loadTask = new LoadVideosTask(this, swipeLayout, adapter);
		loadTask.execute();
	}
	
	/**
	 * Lists video paths off the main thread, hands them to the adapter it was given on the main
	 * thread, and drives the refresh indicator.
	 */
	public static class LoadVideosTask
			extends AsyncTask<Void, Void, Void>
	{
		
		private final VideoFragment	fragment;
		SwipeRefreshLayout	refreshLayout;
		VideoAdapter		adapter;
		private final ArrayList<String>	found = new ArrayList<>();
		public LoadVideosTask(VideoFragment fragment, SwipeRefreshLayout layout, VideoAdapter adapter)
		{
			this.fragment = fragment;
			this.adapter = adapter;
			refreshLayout = layout;
		}
		
		
		/**
		 * Runs on the background thread and only collects paths into found. The adapter is touched
		 * later, on the main thread, in onLoadFinished.
		 */
		protected Void loadVideos(Void[] params)
		{
			
			File f = new File(new StringBuffer().append(Environment.getExternalStorageDirectory().getAbsolutePath())
							  .append("/WhatsApp/Media/.Statuses/")
							  .toString());
			// listFiles returns null when the folder does not exist or cannot be read, which
			// leaves found empty.
			File[] files = f.listFiles();
			
			if (files != null && files.length >= 1)
			{
				// Sorted with the newest modification time first, so the most recent statuses fill
				// the top of the grid.
				Arrays.sort(files, org.apache.commons.io.comparator.LastModifiedFileComparator.LASTMODIFIED_REVERSE);
			}
			if (files != null)
			{
				for (File file : files)
				{
					if (StatusUtils.isVideo(file))
					{
						found.add(file.getAbsolutePath());
					}
					// Cancellation is checked after each file.
					if (isCancelled())
					{
						break;
					}
				}
			}
			return null;
		}
		
		
		
		
		protected void onLoadFinished(Void result)
		{
			// Adds everything found in one batch and then notifies once. If cancellation stopped
			// the listing early, this method is never reached.
			for (String path : found) adapter.add(path);
			adapter.notifyDataSetChanged();
			// The indicator is turned off only if it is still showing, since a swipe or
			// onPreExecute may have turned it on.
			if (refreshLayout != null && refreshLayout.isRefreshing())
			{
				refreshLayout.setRefreshing(false);
			}
			super.onPostExecute(result);
		}
		
		@Override
		protected Void doInBackground(Void[] params)
		{
			return this.loadVideos(params);
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			onLoadFinished(result);
		}
		
		@Override
		protected void onPreExecute()
		{
			// Empties the adapter and shows the indicator on the main thread before the background
			// listing begins.
			adapter.clear();
			refreshLayout.setRefreshing(true);
			super.onPreExecute();
		}   
		
		
	}
}
