/*
 * Shows the images named in the launching intent as swipeable, zoomable pages and offers save,
 * set-as, send-to-WhatsApp, delete and share actions from a floating menu. Each action is a static
 * nested listener that holds the activity and works on the page currently shown through
 * getCurrentImageFile. The activity and the pager adapter share one path list, so a delete removes
 * the entry for both. The static itemDeleted flag then makes the activity return RESULT_OK on
 * back, or when the last image is gone. Saving may show an interstitial ad, gated by preference
 * flags.
 */
package com.selletor.gsmarea.viewers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.selletor.zoomview.ZoomableImageView;
import com.selletor.floatingmenu.FloatingActionButton;
import com.selletor.floatingmenu.FloatingActionMenu;
import com.selletor.ui.HackyViewPager;
import com.selletor.utils.PrefsStore;
import com.selletor.utils.StatusUtils;
import com.statussaverteam.statussaver.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageViewer extends android.support.v7.app.AppCompatActivity {

	/**
	 * Only the starting page from the intent; later swipes are read from viewPager instead.
	 */
	public int currentPosition;
	private HackyViewPager viewPager;
	private FloatingActionMenu fabMenu;
	private ArrayList<String> imagePaths = null;
	private InterstitialAd interstitialAd;
	private PrefsStore prefs;
	private ImagePagerAdapter pagerAdapter;
	/**
	 * Set on any confirmed delete and reset in onCreate; finishWithResult reads it to decide
	 * whether to set a result.
	 */
	private static boolean itemDeleted;
	private StatusUtils statusUtils;

	/**
	 * Resolves the path at the pager's current index, so it must be read before that entry is
	 * removed from the list.
	 */
	public File getCurrentImageFile() {
		return new File(imagePaths.get(viewPager.getCurrentItem()));
	}

	/**
	 * Only sets the result and does not finish; callers finish afterwards so the result is in
	 * place before the activity closes. Without a delete no result is set, and the caller receives
	 * the default RESULT_CANCELED.
	 */
	public void finishWithResult() {
		if (itemDeleted) {
			Intent data = new Intent();
			setResult(RESULT_OK, data);
		}
	}

	/**
	 * Copies the current image to the gallery, then may show the interstitial: only for
	 * non-premium users, only once it has loaded, and only while the prefs shown flag is false.
	 * The flag is set before showing, so later saves skip the ad for as long as it stays true.
	 */
	static class SaveClickListener implements View.OnClickListener {

		private final ImageViewer activity; // Explicit reference to owning activity
		/**
		 * Copied from the show_hide_fab_menu preference; when true the menu is closed after the
		 * action.
		 */
		private final boolean showFab;

		SaveClickListener(ImageViewer activity, boolean showFab) {
			this.activity = activity;
			this.showFab = showFab;
		}

		@Override
		public void onClick(View view) {
			StatusUtils.saveToGallery(activity.getCurrentImageFile());
			Toast.makeText(activity, "Image Saved to Gallery :)", Toast.LENGTH_SHORT).show();
			if (showFab) activity.fabMenu.close(true);
			if (!activity.prefs.isPremiumUser() && activity.interstitialAd.isLoaded() && !activity.prefs.isShown()) {
				activity.prefs.setShown(true);
				activity.interstitialAd.show();
			}
		}
	}

	static class SetAsClickListener implements View.OnClickListener {

		private final ImageViewer activity; // Explicit reference to owning activity
		private final boolean showFab;

		SetAsClickListener(ImageViewer activity, boolean showFab) {
			this.activity = activity;
			this.showFab = showFab;
		}

		@Override
		public void onClick(View view) {
			Uri selectedPhotoURI;
			File statusFile = activity.getCurrentImageFile();

			// From Android N, passing a file: URI to another app throws FileUriExposedException.
			// So a FileProvider content URI is built with the package name plus ".provider" as
			// authority, which must match a provider declared for this app. Older versions send
			// the plain file: path.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				selectedPhotoURI = FileProvider.getUriForFile(activity, new StringBuffer().append(activity.getApplicationContext().getPackageName())
						.append(".provider")
						.toString(), statusFile);

				Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
				intent.setDataAndType(selectedPhotoURI, "image/*");
				intent.putExtra("mimeType", "image/*");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The chosen app may read the content URI only with this grant.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				activity.startActivity(Intent.createChooser(intent, "Set as: "));
				if (showFab) activity.fabMenu.close(true);
			} else {
				Uri photoURI = Uri.parse(new StringBuffer().append("file://")
						.append(statusFile.getAbsolutePath())
						.toString());
				Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
				intent.setDataAndType(photoURI, "image/*");
				intent.putExtra("mimeType", "image/*");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(Intent.createChooser(intent, "Set as: "));
				if (showFab) activity.fabMenu.close(true);
			}
		}
	}

	/**
	 * Sends the image straight to the com.whatsapp package with ACTION_SEND and no chooser. If
	 * that package is missing, startActivity throws ActivityNotFoundException and a toast is shown
	 * instead. The menu stays open in that case, because closing comes after the start.
	 */
	static class WhatsAppClickListener implements View.OnClickListener {

		private final ImageViewer activity; // Explicit reference to owning activity
		private final boolean showFab;

		WhatsAppClickListener(ImageViewer activity, boolean showFab) {
			this.activity = activity;
			this.showFab = showFab;
		}

		@Override
		public void onClick(View view) {
			File statusFile = activity.getCurrentImageFile();
			Uri selectedPhotoURI;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				selectedPhotoURI = FileProvider.getUriForFile(activity, new StringBuffer().append(activity.getPackageName())
						.append(".provider")
						.toString(), statusFile);
				try {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("image/*");
					intent.setPackage("com.whatsapp");
					intent.putExtra(Intent.EXTRA_STREAM, selectedPhotoURI);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.startActivity(intent);
					if (showFab) activity.fabMenu.close(true);
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(activity, "WhatsApp Not Found on this Phone :(", Toast.LENGTH_SHORT).show();
				}
			} else {
				Uri photoURI = Uri.parse(new StringBuffer().append("file://")
						.append(statusFile.getAbsolutePath())
						.toString());
				try {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("image/*");
					intent.setPackage("com.whatsapp");
					intent.putExtra(Intent.EXTRA_STREAM, photoURI);
					activity.startActivity(intent);
					if (showFab) activity.fabMenu.close(true);
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(activity, "WhatsApp Not Found on this Phone :(", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Asks for confirmation first; the file is only removed in ConfirmDeleteListener.
	 */
	static class DeleteClickListener implements View.OnClickListener {

		private final ImageViewer activity; // Explicit reference to owning activity
		private final boolean showFab;

		DeleteClickListener(ImageViewer activity, boolean showFab) {
			this.activity = activity;
			this.showFab = showFab;
		}

		/**
		 * Deletes the file on disk, removes its entry from the shared path list and rebuilds the
		 * pages.
		 */
		static class ConfirmDeleteListener implements DialogInterface.OnClickListener {

			private final DeleteClickListener deleteClickOwner; // Explicit reference to owning class

			private final boolean showFab;

			ConfirmDeleteListener(DeleteClickListener deleteClickOwner, boolean showFab) {
				this.deleteClickOwner = deleteClickOwner;
				this.showFab = showFab;
			}

			@Override
			public void onClick(DialogInterface dialog, int id) {
				itemDeleted = true;
				// Fetched before removeItem, because afterwards the same index would name the next
				// image.
				File statusFile = deleteClickOwner.activity.getCurrentImageFile();
				statusFile.delete();
				// removeItem shrinks the list the activity also holds, which is what lets the
				// isEmpty check below see the removal.
				deleteClickOwner.activity.pagerAdapter.removeItem(deleteClickOwner.activity.viewPager.getCurrentItem());
				// With [a, b, c] on page 1, deleting b leaves [a, c], and the rebuilt page 1 shows
				// c.
				deleteClickOwner.activity.pagerAdapter.refresh();

				Toast.makeText(deleteClickOwner.activity, "Image Deleted", Toast.LENGTH_SHORT).show();
				if (showFab) deleteClickOwner.activity.fabMenu.close(true);
				// With the last picture gone there is nothing left to show or act on, so the viewer
				// closes with its result.
				if (deleteClickOwner.activity.imagePaths.isEmpty()) {
					deleteClickOwner.activity.finishWithResult();
					deleteClickOwner.activity.finish();
				}
			}
		}

		@Override
		public void onClick(View view) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);

			builder.setMessage("Sure to Delete this Image?").setNegativeButton("Nope", new CancelDeleteListener(this, showFab)).setPositiveButton("Delete", new ConfirmDeleteListener(this, showFab));
			builder.create().show();
		}

		/**
		 * Closes the dialog without touching the file or the list.
		 */
		static class CancelDeleteListener implements DialogInterface.OnClickListener {

			private final DeleteClickListener deleteClickOwner; // Explicit reference to owning class
			private final boolean showFab;

			CancelDeleteListener(DeleteClickListener deleteClickOwner, boolean showFab) {
				this.deleteClickOwner = deleteClickOwner;
				this.showFab = showFab;
			}

			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				if (showFab) deleteClickOwner.activity.fabMenu.close(true);
			}
		}
	}

	/**
	 * Sends the image through a chooser with ACTION_SEND, using the same content-versus-file URI
	 * split by Android version as the set-as action.
	 */
	static class ShareClickListener implements View.OnClickListener {

		private final ImageViewer activity; // Explicit reference to owning activity
		private final boolean showFab;

		ShareClickListener(ImageViewer activity, boolean showFab) {
			this.activity = activity;
			this.showFab = showFab;
		}

		@Override
		public void onClick(View view) {
			Uri selectedPhotoURI;
			File statusFile = activity.getCurrentImageFile();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				selectedPhotoURI = FileProvider.getUriForFile(activity, new StringBuffer().append(activity.getPackageName())
						.append(".provider")
						.toString(), statusFile);

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_STREAM, selectedPhotoURI);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(Intent.createChooser(intent, "Share Image Via"));
				if (showFab) activity.fabMenu.close(true);
			} else {
				Uri photoURI = Uri.parse(new StringBuffer().append("file://")
						.append(statusFile.getAbsolutePath())
						.toString());
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_STREAM, photoURI);
				activity.startActivity(Intent.createChooser(intent, "Share Image Via"));
				if (showFab) activity.fabMenu.close(true);
			}
		}
	}

	/**
	 * The result is set before super finishes the activity, so a delete made in this session
	 * reaches the caller.
	 */
	@Override
	public void onBackPressed() {
		finishWithResult();
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.img);
		// Reset here because the field is static and would otherwise carry over from an earlier
		// viewer.
		itemDeleted = false;

		statusUtils = new StatusUtils(this);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().show();

		Intent i = getIntent();
		// The intent must carry a position and a list of absolute image paths; a missing position
		// reads as 0. The list becomes the pager's data directly, not a copy.
		currentPosition = i.getExtras().getInt("position");
		imagePaths = i.getStringArrayListExtra("list");

		fabMenu = findViewById(R.id.menu);

		FloatingActionButton saveButton = findViewById(R.id.save);
		FloatingActionButton wallButton = findViewById(R.id.wall);
		FloatingActionButton repButton = findViewById(R.id.rep);
		FloatingActionButton dltButton = findViewById(R.id.dlt);
		FloatingActionButton shareButton = findViewById(R.id.share);

		viewPager = findViewById(R.id.pager);
		pagerAdapter = new ImagePagerAdapter(this, this, imagePaths);
		viewPager.setAdapter(pagerAdapter);
		// Set after the adapter is attached so the index applies to the loaded list.
		viewPager.setCurrentItem(currentPosition);

		// Both preferences default to true, so the delete button shows and actions close the menu
		// unless a preference turns this off.
		boolean deleteFlag = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("deleteFab", true);
		boolean showFab = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show_hide_fab_menu", true);

		dltButton.setVisibility(deleteFlag ? View.VISIBLE : View.GONE);

		saveButton.setOnClickListener(new SaveClickListener(this, showFab));
		wallButton.setOnClickListener(new SetAsClickListener(this, showFab));
		repButton.setOnClickListener(new WhatsAppClickListener(this, showFab));
		dltButton.setOnClickListener(new DeleteClickListener(this, showFab));
		shareButton.setOnClickListener(new ShareClickListener(this, showFab));

		prefs = new PrefsStore(this);
		// Loaded at creation so it can be ready by the first save; SaveClickListener shows it only
		// once isLoaded is true.
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		interstitialAd.loadAd(new AdRequest.Builder().build());

	}

	/**
	 * Builds one ZoomableImageView per page from the shared path list, with Glide loading the
	 * file. The view itself is the page key, matched by identity in isViewFromObject.
	 */
	static class ImagePagerAdapter extends PagerAdapter {

		private List<String> imagePaths;
		private Context context;
		private final ImageViewer activity;

		public ImagePagerAdapter(ImageViewer activity, Context context, List<String> fileList) {
			this.activity = activity;
			this.imagePaths = fileList;
			this.context = context;
		}

		@Override
		public int getCount() {
			return imagePaths.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ZoomableImageView photoView = new ZoomableImageView(context);
			photoView.setZoomable(true);
			Glide.with(context).load(new File(imagePaths.get(position))).into(photoView);

			container.addView(photoView);
			return photoView;
		}

		void removeItem(int position) {
			imagePaths.remove(position);
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE for every page makes notifyDataSetChanged drop and rebuild
			// all pages. After a removal they then show the list as it now is, not stale views at
			// old indexes.
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Called right after removeItem; without it the pager keeps its old count and pages.
		 */
		void refresh() {
			notifyDataSetChanged();
		}
	}
}
