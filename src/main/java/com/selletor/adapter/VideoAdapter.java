/*
 * Backs a grid of video thumbnails, one per stored file path, and shows a badge over each selected
 * cell. Glide draws a still bitmap from each path into the cell's square image. A position-keyed
 * sparse array tracks selection through setSelected, and a parallel list of path-and-flag items
 * drives the badge in getView. add does not notify, so callers refresh the grid after adding.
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

public class VideoAdapter extends BaseAdapter {

	/**
	 * Parallel to items: add appends to both at the same index.
	 */
	ArrayList<String> paths = new ArrayList<>();
	ArrayList<SelectionItem> items = new ArrayList<>();
	private Activity activity;
	/**
	 * Only true entries are stored; unchecking deletes the key, and get returns false for absent
	 * keys.
	 */
	private SparseBooleanArray selectedStates;

	public VideoAdapter(Activity activity) {
		this.activity = activity;
		this.selectedStates = new SparseBooleanArray();
	}

	/**
	 * Null returns false, and non-Activity contexts count as alive. Activities count as dead once
	 * finishing, and from API 17 also once destroyed.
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

	public SparseBooleanArray getSelectedStates() {
		return selectedStates;
	}

	/**
	 * Flips the sparse-array entry, which notifies the grid, then replaces the item with a new one
	 * holding the same path and the negated flag.
	 */
	public void toggleSelection(int position) {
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

	public void clear() {
		paths.clear();
		items.clear();
		selectedStates.clear();
	}

	/**
	 * Removes the first exact match from paths and the first case-insensitive path match from
	 * items.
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

	public ArrayList getPaths() {
		return paths;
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
	 * A recycled view is reused; otherwise vdigz is inflated without a parent. The image view's
	 * current width and height become Glide's target size, and the image is center cropped.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SqImage imageView;
		TextView selectionText;

		LayoutInflater inflater = LayoutInflater.from(parent.getContext());

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.vdigz, null);
		}

		imageView = convertView.findViewById(R.id.image);
		selectionText = convertView.findViewById(R.id.tvSelection);
		int height = imageView.getHeight();
		RequestOptions options = new RequestOptions()
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.override(imageView.getWidth(), height)
				.centerCrop();
		// Loads through the activity only while it is alive; otherwise through the parent's
		// context.
		if (activity != null && isContextAlive(activity)) {
			Glide.with(activity).asBitmap().apply(options).load(paths.get(position)).transition(BitmapTransitionOptions.withCrossFade()).into(imageView);
			Log.d("VideoAdapter",
					"" + isContextAlive(activity));
		} else {
			Glide.with(parent.getContext()).asBitmap().apply(options).load(paths.get(position)).transition(BitmapTransitionOptions.withCrossFade()).into(imageView);
		}
		DebugLog.log("Selection: " + position, "" + items.get(position).isSelected());
		// Shows the badge only for items flagged selected, hiding it on recycled views otherwise.
		selectionText.setVisibility(items.get(position) != null && items.get(position).isSelected() ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
