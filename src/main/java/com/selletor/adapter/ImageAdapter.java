/*
 * Backs a grid of image thumbnails with a list of file paths and shows a badge over each selected
 * cell. Selection is kept in two places. One is a position-keyed sparse array that setSelected
 * writes. The other is a parallel list of path-and-flag items that getView reads to show the
 * badge. Callers append paths with add and then call notifyDataSetChanged themselves, and clear
 * empties all three stores together.
 */
package com.selletor.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.selletor.model.SelectionItem;
import com.selletor.ui.SqImage;
import com.selletor.utils.DebugLog;
import com.statussaverteam.statussaver.R;

import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter {

	/**
	 * paths and items are parallel: add appends to both, so items.get(position) is the flag for
	 * the cell showing paths.get(position).
	 */
	ArrayList<String> paths = new ArrayList<>();
	ArrayList<SelectionItem> items = new ArrayList<>();
	private Activity activity;
	/**
	 * Holds only true entries, because setSelected deletes a key instead of storing false.
	 * get(position) therefore answers false for both unselected and never-touched positions.
	 */
	private SparseBooleanArray selectedStates;

	public ImageAdapter(Activity activity) {
		this.activity = activity;
		this.selectedStates = new SparseBooleanArray();
	}

	/**
	 * Null gives false, and any non-Activity context counts as alive. An Activity counts as dead
	 * once it is finishing, and on API 17 and later also once it is destroyed.
	 */
	public static boolean isContextAlive(Context context) {
		if (context == null) {
			return false;
		}

		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				if (activity.isDestroyed() || activity.isFinishing()) {
					return false;
				}
			} else if (activity.isFinishing()) {
				return false;
			}
		}
		return true;
	}

	public void clear() {
		paths.clear();
		items.clear();
		selectedStates.clear();
	}

	public SparseBooleanArray getSelectedStates() {
		return selectedStates;
	}

	/**
	 * Flips the position in selectedStates, which also refreshes the grid. It then swaps in a new
	 * item with the same path and the opposite flag, so an item flagged false becomes a new item
	 * flagged true.
	 */
	public void toggleSelection(int position) {

		DebugLog.log("ToggleSelection" + position, "" + items.get(position).isSelected());
		DebugLog.log("ToggleSelectionSparse" + position, "" + selectedStates.get(position));
		setSelected(position, !selectedStates.get(position));
		SelectionItem item = new SelectionItem();
		item.setPath(paths.get(position));
		item.setSelected(!items.get(position).isSelected());
		items.set(position, item);

	}

	public void setSelected(int position, boolean checked) {
		if (checked)
			selectedStates.put(position, checked);
		else
			selectedStates.delete(position);
		notifyDataSetChanged();
	}

	public void add(String path) {
		paths.add(path);
		SelectionItem item = new SelectionItem();
		item.setSelected(false);
		item.setPath(path);
		items.add(item);
	}

	public ArrayList getPaths() {
		return paths;
	}

	/**
	 * paths drops its first entry exactly equal to p, while items drops its first entry whose path
	 * matches p ignoring case.
	 */
	public void remove(String p) {
		paths.remove(p);
		for (int i = 0; i < items.size(); i++) {
			if (p.equalsIgnoreCase(items.get(i).getPath())) {
				items.remove(i);
				break;
			}
		}
	}

	@Override
	public int getCount() {
		return paths.size();
	}

	@Override
	public Object getItem(int position) {
		return paths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * A recycled convertView is reused; otherwise digz is inflated with no parent. The image
	 * view's current width and height go to Glide as the target size, with disk caching and center
	 * crop.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SqImage imageView;
		TextView selectionText;

		LayoutInflater inflater = LayoutInflater.from(parent.getContext());

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.digz, null);
		}
		imageView = convertView.findViewById(R.id.image);
		selectionText = convertView.findViewById(R.id.tvSelection);
		int height = imageView.getHeight();
		RequestOptions options = new RequestOptions()
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.override(imageView.getWidth(), height)
				.centerCrop();
	// Glide is bound to the activity only while it is alive; otherwise it uses the parent's
	// context.
	if (activity != null && isContextAlive(activity)) {
		Glide.with(activity).asBitmap().apply(options).load(paths.get(position)).transition(BitmapTransitionOptions.withCrossFade()).into(imageView);
		Log.d("ImageAdapter",
					"" + isContextAlive(activity));
	} else {
		Glide.with(parent.getContext()).asBitmap().apply(options).load(paths.get(position)).transition(BitmapTransitionOptions.withCrossFade()).into(imageView);
		}
		DebugLog.log("Selection: " + position, "" + items.get(position).isSelected());
		// GONE for unselected cells, so a recycled view never keeps an earlier cell's badge.
		selectionText.setVisibility(items.get(position) != null && items.get(position).isSelected() ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
