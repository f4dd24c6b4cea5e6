package com.elmetia.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The emoji the chat offers (the Unicode emoticons block, U+1F600 to U+1F64F), drawn from the
 * system font into bitmaps.
 */
public class EmojiUtil {

	public static final List<String> emojiCodes = new ArrayList<String>();

	private static final HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

	static {
		// 80 code points; each lies above U+FFFF, so each string is a surrogate pair of two chars.
		for (int codePoint = 0x1F600; codePoint <= 0x1F64F; codePoint++) {
			emojiCodes.add(new String(Character.toChars(codePoint)));
		}
	}

	/** The emoji drawn centred in a square of 32dp, made once per emoji. */
	public static Bitmap getEmojiBitmap(Context context, String code) {
		Bitmap bitmap = bitmaps.get(code);
		if (bitmap == null) {
			// Scaled by the density of the first context asked: density 2 gives 64 px, text 51.2
			// px.
			int size = (int) (32 * context.getResources().getDisplayMetrics().density);
			bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setTextSize(size * 0.8f);
			paint.setTextAlign(Paint.Align.CENTER);
			Paint.FontMetrics metrics = paint.getFontMetrics();
			// ascent is negative, so this baseline centres the glyph's height in the square.
			new Canvas(bitmap).drawText(code, size / 2f, (size - metrics.ascent - metrics.descent) / 2f, paint);
			// Kept for the life of the process; never evicted.
			bitmaps.put(code, bitmap);
		}
		return bitmap;
	}

	/** code as text for an input field, shown with its bitmap. */
	public static CharSequence toEmojiText(Context context, String code) {
		SpannableString text = new SpannableString(code);
		// The span covers both chars of the pair, so the image replaces the whole emoji.
		text.setSpan(new ImageSpan(context, getEmojiBitmap(context, code)), 0, code.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return text;
	}
}
