package com.elmetia.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BitmapUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * An invisible activity that gets one photo for a caller through Android's own activities: the
 * gallery (ACTION_GET_CONTENT), the camera (ACTION_IMAGE_CAPTURE, extra "take_photo") or a choice
 * of both (extra "with_camera"). It hands PhotoCallbackHolder.callback the bitmap, at most 1024
 * pixels a side ("need_crop": its centred square; "path_only": not decoded from a gallery Uri),
 * and the Uri; a cancel hands on nulls.
 */
public class GetPhotoActivity extends Activity {

	public static final String EXTRA_TAKE_PHOTO = "take_photo";
	public static final String EXTRA_WITH_CAMERA = "with_camera";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A re-created activity has its request out already; the result comes to onActivityResult.
		if (savedInstanceState != null) {
			return;
		}
		Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Intent request = capture;
		if (!getIntent().getBooleanExtra(EXTRA_TAKE_PHOTO, false)) {
			// Without "take_photo" the gallery is asked. "with_camera" wraps the request in a
			// chooser that lists the camera as an extra choice.
			request = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
			if (getIntent().getBooleanExtra(EXTRA_WITH_CAMERA, false)) {
				request = Intent.createChooser(request, null)
						.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {capture});
			}
		}
		try {
			// Request code 1 is this activity's only request, so onActivityResult does not check
			// it.
			startActivityForResult(request, 1);
		} catch (ActivityNotFoundException e) {
			KTLog.d("GetPhotoActivity", "no activity for " + request, e);
			// When no app can handle the request, the caller gets the same nulls as on a cancel.
			deliver(null, null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Uri uri = null;
		Bitmap bitmap = null;
		// A cancel or an empty reply leaves both values null. With "path_only", a gallery pick
		// hands on just its Uri.
		if (resultCode == RESULT_OK && data != null) {
			uri = data.getData();
			if (uri == null && data.getExtras() != null) {
				// The camera hands back its small picture; it is stored to have a Uri too.
				bitmap = (Bitmap) data.getExtras().get("data");
				if (bitmap != null) {
					uri = saveBitmap(this, bitmap, "photo");
				}
			} else if (uri != null && !getIntent().getBooleanExtra("path_only", false)) {
				bitmap = BitmapUtil.optimizeBitmap(getContentResolver(), uri, 1024, 1024);
			}
		}
		// Cropping needs a bitmap, so a "path_only" gallery pick is never cropped.
		if (bitmap != null && getIntent().getBooleanExtra("need_crop", false)) {
			bitmap = cropSquare(bitmap);
		}
		deliver(bitmap, uri);
	}

	private void deliver(Bitmap bitmap, Uri uri) {
		PhotoCallback callback = PhotoCallbackHolder.callback;
		// Cleared before the call, so a callback that starts the next GetPhotoActivity can set its
		// own callback without it being wiped here.
		PhotoCallbackHolder.callback = null;
		if (callback != null) {
			callback.onPhotoSelected(bitmap, uri);
		}
		// The activity finishes after every result, whether or not a callback was set.
		finish();
	}

	/** The centred square of bitmap, as large as its shorter side. */
	public static Bitmap cropSquare(Bitmap bitmap) {
		// For example, 1024×768 gives a side of 768 at x 128, y 0.
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
	}

	/** Stores bitmap as the JPEG file name.jpg in the app's cache; its Uri, or null when it fails. */
	public static Uri saveBitmap(Context context, Bitmap bitmap, String name) {
		// The fixed name overwrites the previous file stored under that name.
		File file = new File(context.getCacheDir(), name + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(BitmapUtil.bitmapToJpeg(bitmap));
			} finally {
				// Closes the stream even when the write fails.
				out.close();
			}
			return Uri.fromFile(file);
		} catch (IOException e) {
			KTLog.d("GetPhotoActivity", "cannot store " + file, e);
			return null;
		}
	}
}
