/*
 * Shows an image from the intent's "image_path" extra on a near-black backdrop. The extra may be a
 * String path or a Uri read through the given ContentResolver. The page plays a short pulse
 * animation and then closes itself. Decoding runs on a worker thread and the bitmap is handed to a
 * main-looper handler. Any other type, or a failed decode, leaves the view empty and the page
 * open, with no indicator or toast.
 */
package com.elmetia.core.panel;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.imagecache.BitmapHelper;
import com.elmetia.page.LifeCyclePage;
import com.elmetia.res.Res;

import java.util.HashMap;

public class UriScreenshotPage extends LifeCyclePage {

	/**
	 * Holds whatever object the extras store under "image_path"; only String and Uri values lead
	 * to a decode.
	 */
	private Object imageSource;

	/**
	 * Used only for Uri sources; cleared in onDestroy.
	 */
	private ContentResolver resolver;

	public UriScreenshotPage(Context context, ContentResolver resolver, Intent intent, HashMap<String, Object> data) {
		super(context, intent, data);
		this.resolver = resolver;
		Bundle bundle = intent.getExtras();
		// The intent must be non-null. Missing extras leave the source null, so no worker thread
		// starts.
		imageSource = bundle != null ? bundle.get("image_path") : null;
	}

	@Override
	protected void onViewCreated(final Context context, View var) {
		super.onViewCreated(context, var);
		var.setBackgroundColor(Color.argb(245, 0, 0, 0));

		final ImageView imageView = (ImageView) var.findViewById(Res.IdRes.preview_image);

		if (imageSource != null) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					// Both source kinds go through BitmapUtil.optimizeBitmap with limits of 1024
					// by 1024; any other type yields null.
					final Bitmap bitmap = imageSource instanceof String ? BitmapUtil.optimizeBitmap((String) imageSource, 1024, 1024) : (imageSource instanceof Uri) ? BitmapUtil.optimizeBitmap(resolver, (Uri) imageSource, 1024, 1024) : null;
					if (bitmap == null) {
						return;
					}
					// The bitmap goes back to the main looper for display. A null result is
					// not posted.
					new Handler(Looper.getMainLooper(), new Handler.Callback() {

						@Override
						public boolean handleMessage(Message msg) {
							Bitmap bitmap = (Bitmap) msg.obj;
							KTLog.d("LanvotecScreenshot", "Preview screenshot,size=" + bitmap.getWidth() + "x" + bitmap.getHeight());
							imageView.setImageBitmap(bitmap);
							// Scales to 96 percent width and 97 percent height around the view
							// centre over 500 ms, then plays once in reverse, so the pulse lasts
							// about 1000 ms; fillAfter keeps the end state.
							Animation animation = new ScaleAnimation(1f, 0.96f, 1f, 0.97f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
							animation.setDuration(500L);
							animation.setFillAfter(true);
							animation.setRepeatCount(1);
							animation.setRepeatMode(Animation.REVERSE);
							animation.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
								}

								// When the pulse ends, the page closes itself unless back handling
								// is already in progress.
								@Override
								public void onAnimationEnd(Animation animation) {
									if (!isHandlingBack()) {
										getTabPager().close(context);
									}
								}
							});
							imageView.setAnimation(animation);
							animation.startNow();
							return false;
						}
					}).obtainMessage(0, bitmap).sendToTarget();
				}
			};
			thread.start();
		}
		showContent();
	}

	@Override
	public int[] getClickableIds() {
		return null;
	}

	@Override
	protected int getLayoutId() {
		return Res.LayoutRes.uri_screenshot_preview;
	}

	/**
	 * Drops the resolver and source and releases the shared BitmapHelper before the base class
	 * teardown.
	 */
	@Override
	public void onDestroy(Context context) {
		resolver = null;
		imageSource = null;
		BitmapHelper.getInstance().release();
		super.onDestroy(context);
	}

	@Override
	public void onClick(View v) {
	}
}
