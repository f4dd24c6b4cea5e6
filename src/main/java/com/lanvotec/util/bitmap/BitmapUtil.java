/*
 * Decoding reads an image twice: once for its size only, then at the power-of-two subsample from
 * sampleSize that fits the bounds. The round-shape helpers draw a mask and paint the bitmap
 * through it with SRC_IN. batchDownload gathers every load through a BitmapCache into one listener
 * call, relying on BitmapCallback reporting a failure as a null bitmap.
 */
package com.lanvotec.util.bitmap;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;

import com.lanvotec.util.HashUtil;
import com.lanvotec.util.KTLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Bitmap helpers: cache keys, decoding scaled down to a size, JPEG bytes, round shapes and loading
 * several bitmaps at once.
 */
public class BitmapUtil {

	/** The cache key (file name) of url. */
	public static String generateKey(String url) {
		// MD5 hex of the URL, so one URL always maps to the same 32-character name.
		return HashUtil.hash(url);
	}

	/**
	 * Decodes the image file at path, halved as often as needed to fit maxWidth by maxHeight (0
	 * leaves that side free). Null when it cannot be decoded.
	 */
	public static Bitmap optimizeBitmap(String path, int maxWidth, int maxHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only outWidth and outHeight are filled; no pixels are allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = sampleSize(options, maxWidth, maxHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	public static Bitmap optimizeBitmap(ContentResolver resolver, Uri uri, int maxWidth, int maxHeight) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = resolver.openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			options.inSampleSize = sampleSize(options, maxWidth, maxHeight);
			options.inJustDecodeBounds = false;
			in = resolver.openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (Exception e) {
			KTLog.d("KTBitmapUtil", "cannot read " + uri, e);
			return null;
		}
	}

	public static Bitmap optimizeBitmap(byte[] data, int maxWidth, int maxHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		options.inSampleSize = sampleSize(options, maxWidth, maxHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	private static int sampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight) {
		int sample = 1;
		// Example: 2000 px wide with maxWidth 600: 2000 > 600 gives 2, 1000 > 600 gives 4, then
		// 500 fits, so the result is 4. Integer division.
		while ((maxWidth > 0 && options.outWidth / sample > maxWidth)
				|| (maxHeight > 0 && options.outHeight / sample > maxHeight)) {
			sample *= 2;
		}
		return sample;
	}

	public static byte[] bitmapToJpeg(Bitmap bitmap) {
		return bitmapToJpeg(bitmap, 100);
	}

	public static byte[] bitmapToJpeg(Bitmap bitmap, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality runs from 0 to 100; the one-argument form passes 100.
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		return out.toByteArray();
	}

	public static Bitmap createCircleBitmap(Bitmap bitmap) {
		return createCircleBitmapWithBorder(bitmap, 0, 0);
	}

	/** The middle square of bitmap cut to a circle, inside a ring borderWidth px wide. */
	public static Bitmap createCircleBitmapWithBorder(Bitmap bitmap, int borderWidth, int borderColor) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int size = Math.min(width, height);
		float radius = size / 2f;
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Fills the circle that stays inside the ring; the SRC_IN draw then keeps the bitmap only
		// there.
		canvas.drawCircle(radius, radius, radius - borderWidth, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// Centres the source: 300x200 gives size 200 and offset (-50, 0), so the middle square
		// shows.
		canvas.drawBitmap(bitmap, (size - width) / 2f, (size - height) / 2f, paint);
		if (borderWidth > 0) {
			Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
			border.setStyle(Paint.Style.STROKE);
			border.setStrokeWidth(borderWidth);
			border.setColor(borderColor);
			// A stroke is centred on its path, so radius - borderWidth/2 puts the ring between
			// radius - borderWidth and the edge.
			canvas.drawCircle(radius, radius, radius - borderWidth / 2f, border);
		}
		return output;
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float radius) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
		// SRC_IN paints the bitmap only over the rounded shape drawn before it.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}

	/**
	 * Loads every key through cache, then tells listener once: onSuccess when all loaded,
	 * otherwise onFailure.
	 */
	public static void batchDownload(final String[] keys, BitmapCache cache, final BatchDownloadListener listener) {
		final Bitmap[] bitmaps = new Bitmap[keys.length];
		final int[] pending = { keys.length };
		final boolean[] failed = { false };
		// With no keys no callback would ever come, so success is reported at once.
		if (keys.length == 0) {
			listener.onSuccess(keys, bitmaps);
		}
		for (int i = 0; i < keys.length; i++) {
			final int index = i;
			// A memory hit answers inside this call, so several callbacks can arrive before the
			// loop ends.
			cache.loadBitmap(keys[i], new BitmapCallback() {
				@Override
				public void onBitmapLoaded(Bitmap bitmap) {
					synchronized (bitmaps) {
						bitmaps[index] = bitmap;
						// The default onLoadFailed forwards a null bitmap here, so a failure is
						// recorded as null.
						failed[0] |= bitmap == null;
						// Only the last answer gets past this; earlier ones only store their
						// bitmap.
						if (--pending[0] > 0) {
							return;
						}
					}
					if (failed[0]) {
						listener.onFailure(keys);
					} else {
						listener.onSuccess(keys, bitmaps);
					}
				}
			});
		}
	}
}
