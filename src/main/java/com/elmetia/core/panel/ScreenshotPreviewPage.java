/*
 * Shows one image full screen on a near-black backdrop, with a loading indicator while it loads.
 * The constructor reads raw bytes from the data map and a file path and a URL from the intent.
 * onViewCreated uses the first one present in that order. Bytes and paths are decoded on a worker
 * thread and passed to a main-looper handler, while URLs go through BitmapCache. A loaded bitmap
 * makes the image interactive, and a failed load shows a toast and closes the page unless back
 * handling is under way.
 */
package com.elmetia.core.panel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BitmapCallback;
import com.lanvotec.util.bitmap.BitmapCache;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.imagecache.BitmapHelper;
import com.elmetia.page.LifeCyclePage;
import com.elmetia.res.Res;
import com.elmetia.image.ImageViewLoader;
import com.elmetia.tools.Toaster;
import com.elmetia.widget.YoMoveImage;

import java.util.HashMap;

public class ScreenshotPreviewPage extends LifeCyclePage {

	private byte[] imageData;

	private String imageUrl;

	private String imagePath;

	public ScreenshotPreviewPage(Context context, Intent intent, HashMap<String, Object> data) {
		super(context, intent, data);
		if (data != null) {
			imageData = (byte[]) data.get("image_data");
		}
		// The intent must be non-null, since both extras are read from it unconditionally; the
		// data map may be null.
		imageUrl = intent.getStringExtra("image_url");
		imagePath = intent.getStringExtra("image_path");
	}

	/**
	 * Both indicator helpers look up the view under getContentView each time, so they work only
	 * once the content view exists.
	 */
	private void showLoadingIndicator(YoMoveImage imageView) {
		View loadingView = getContentView().findViewById(Res.IdRes.loading_indicator);
		loadingView.setVisibility(View.VISIBLE);
	}

	private void hideLoadingIndicator() {
		View loadingView = getContentView().findViewById(Res.IdRes.loading_indicator);
		loadingView.setVisibility(View.GONE);
	}

	@Override
	protected void onViewCreated(final Context context, View var) {
		super.onViewCreated(context, var);
		// Alpha 245 of 255 gives an almost opaque black backdrop.
		var.setBackgroundColor(Color.argb(245, 0, 0, 0));

		final YoMoveImage imageView = (YoMoveImage) var.findViewById(Res.IdRes.preview_image);
		imageView.setImageBitmap(null);

		// A dismiss gesture on the image closes the page through the pager, except while
		// isHandlingBack is true.
		imageView.setOnDismissListener(new YoMoveImage.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (!isHandlingBack()) {
					getTabPager().close(context);
				}
			}
		});

		if (imageData != null) {
			showLoadingIndicator(imageView);
			Thread thread = new Thread() {
				@Override
				public void run() {
					// A decode failure yields null, which the main-thread callback reports before closing the page.
					final Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
					// The handler is created on the main looper and the bitmap travels as obj of
					// message 0, so display and failure handling run on the UI thread.
					new Handler(Looper.getMainLooper(), new Handler.Callback() {

						@Override
						public boolean handleMessage(Message msg) {
							hideLoadingIndicator();
							Bitmap bitmap = (Bitmap) msg.obj;
							if (bitmap == null) {
								if (!isHandlingBack()) {
									Toaster.show(Res.ResString.image_load_failed);
									getTabPager().close(context);
								}
								return false;
							}
							KTLog.d("LanvotecScreenshot", "Preview screenshot,size=" + bitmap.getWidth() + "x" + bitmap.getHeight());
							imageView.setImageBitmap(bitmap);
							imageView.setInteractive(true);
							return false;
						}
					}).obtainMessage(0, bitmap).sendToTarget();
				}
			};
			thread.start();
		} else if (imagePath != null) {
			showLoadingIndicator(imageView);
			Thread thread = new Thread() {
				@Override
				public void run() {
					// Loads from the file through BitmapUtil.optimizeBitmap with limits of 1024 by
					// 1024; the callback treats null the same way as the byte branch.
					final Bitmap bitmap = BitmapUtil.optimizeBitmap(imagePath, 1024, 1024);
					new Handler(Looper.getMainLooper(), new Handler.Callback() {

						@Override
						public boolean handleMessage(Message msg) {
							hideLoadingIndicator();
							Bitmap bitmap = (Bitmap) msg.obj;
							if (bitmap == null) {
								if (!isHandlingBack()) {
									Toaster.show(Res.ResString.image_load_failed);
									getTabPager().close(context);
								}
								return false;
							}
							KTLog.d("LanvotecScreenshot", "Preview screenshot,size=" + bitmap.getWidth() + "x" + bitmap.getHeight());
							imageView.setImageBitmap(bitmap);
							imageView.setInteractive(true);
							return false;
						}
					}).obtainMessage(0, bitmap).sendToTarget();
				}
			};
			thread.start();
		} else if (imageUrl != null && imageUrl.length() > 0) {
			showLoadingIndicator(imageView);
			// Requests a sized URL with 768 and 1024 from ImageViewLoader. In this branch the
			// whole result is ignored while back handling is under way, and the indicator is
			// hidden only on success.
			String url = ImageViewLoader.sizedUrl(imageUrl, 768, 1024);
			BitmapCache loader = new BitmapCache();
			loader.loadBitmap(url, new BitmapCallback() {
				@Override
				public void onBitmapLoaded(Bitmap bitmap) {
					if (!isHandlingBack()) {
						if (bitmap != null) {
							hideLoadingIndicator();
							imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
							imageView.setImageBitmap(bitmap);
							imageView.setInteractive(true);
						} else {
							Toaster.show(Res.ResString.image_load_failed);
							getTabPager().close(context);
						}
					}
				}

				@Override
				public void onLoadStarted() {
				}
			});
		}
		// Runs right after any load starts, whether or not a source was present. With no source,
		// the image stays empty and no indicator is shown.
		showContent();
	}

	@Override
	public int[] getClickableIds() {
		return null;
	}

	@Override
	protected int getLayoutId() {
		return Res.LayoutRes.screenshot_preview;
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Clears the sources and releases the shared BitmapHelper before the base class teardown.
	 */
	@Override
	public void onDestroy(Context context) {
		imageData = null;
		imagePath = null;
		imageUrl = null;
		BitmapHelper.getInstance().release();
		super.onDestroy(context);
	}

}
