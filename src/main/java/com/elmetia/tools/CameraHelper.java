package com.elmetia.tools;

import android.app.Activity;
import android.content.Intent;

import com.elmetia.activity.GetPhotoActivity;

/**
 * Takes a photo with the camera through GetPhotoActivity.
 */
public class CameraHelper {

	/** needCrop hands on the photo's centred square. */
	public static void takePhoto(Activity activity, boolean needCrop, ImagePicker.PickCallback callback) {
		Intent intent = new Intent().putExtra(GetPhotoActivity.EXTRA_TAKE_PHOTO, true);
		// Reported as TAKEN, so the callback can tell a camera photo from a gallery pick.
		ImagePicker.start(activity, intent, needCrop, ImagePicker.TAKEN, callback);
	}
}
