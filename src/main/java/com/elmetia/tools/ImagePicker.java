package com.elmetia.tools;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.elmetia.activity.GetPhotoActivity;
import com.elmetia.activity.PhotoCallback;
import com.elmetia.activity.PhotoCallbackHolder;
import com.elmetia.core.panel.PopupMenuUtil;

/**
 * Gets an image for a page: picked from the gallery (or taken with the camera) through
 * GetPhotoActivity, or a screenshot of the activity's window.
 */
public class ImagePicker {

	/** The source handed to PickCallback: 1 the gallery or the camera, 2 the camera, 3 a screenshot. */
	static final byte PICKED = 1, TAKEN = 2, SCREENSHOT = 3;

	/** Receives the image (null when there is none) and its Uri. */
	public interface PickCallback {
		/**
		 * type is PICKED, TAKEN or SCREENSHOT.
		 */
		void onImagePicked(byte type, Bitmap bitmap, Uri uri);
	}

	/**
	 * Lets the user pick an image from the gallery, or with withCamera also take one; Android shows
	 * the choice, so anchor and params place nothing. needCrop hands on the centred square.
	 */
	public static void pick(Activity activity, View anchor, boolean withCamera, boolean needCrop,
			PickCallback callback, PopupMenuUtil.PopupMenuParams params) {
		Intent intent = new Intent().putExtra(GetPhotoActivity.EXTRA_WITH_CAMERA, withCamera);
		start(activity, intent, needCrop, PICKED, callback);
	}

	static void start(Activity activity, Intent intent, boolean needCrop, final byte type,
			final PickCallback callback) {
		intent.setClass(activity, GetPhotoActivity.class);
		// Read back by GetPhotoActivity under this key.
		intent.putExtra("need_crop", needCrop);
		// Held in one static slot: a new pick replaces the callback of any pick still pending.
		PhotoCallbackHolder.callback = new PhotoCallback() {
			@Override
			public void onPhotoSelected(Bitmap bitmap, Uri uri) {
				callback.onImagePicked(type, bitmap, uri);
			}
		};
		activity.startActivity(intent);
	}

	/**
	 * Draws the activity's window into a bitmap, stores it in the app's cache and hands both on;
	 * a window not laid out yet gives nulls.
	 */
	public static void captureScreenshot(Activity activity, boolean needCrop, PickCallback callback) {
		View view = activity.getWindow().getDecorView();
		Bitmap bitmap = null;
		Uri uri = null;
		// A window with no size yet is never drawn; the callback still runs, with nulls.
		if (view.getWidth() > 0 && view.getHeight() > 0) {
			bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			// Cropped before saving, so the stored file is the square too.
			if (needCrop) {
				bitmap = GetPhotoActivity.cropSquare(bitmap);
			}
			uri = GetPhotoActivity.saveBitmap(activity, bitmap, "screenshot");
		}
		// Runs on the caller's thread before this method returns.
		callback.onImagePicked(SCREENSHOT, bitmap, uri);
	}
}
