package com.elmetia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * A text view that shows text with images in it: each key of the image map found in the content
 * is drawn as its bitmap, scaled to the height of a line.
 */
public class KTCompoundText extends TextView {
	private HashMap<String, Bitmap> imageMap;

	public KTCompoundText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageMap(HashMap<String, Bitmap> imageMap) {
		this.imageMap = imageMap;
	}

	public void setContent(String content) {
		SpannableString text = new SpannableString(content);
		if (imageMap != null) {
			// The image map must be set before this call. Setting it later changes nothing until
			// setContent runs again.
			int size = getLineHeight();
			for (Map.Entry<String, Bitmap> entry : imageMap.entrySet()) {
				String key = entry.getKey();
				// An empty key is skipped. The search resumes after each match, so matches never
				// overlap: "aa" in "aaaa" matches at 0 and 2.
				for (int start = content.indexOf(key); start >= 0 && key.length() > 0; start = content.indexOf(key, start + key.length())) {
					Bitmap bitmap = entry.getValue();
					BitmapDrawable image = new BitmapDrawable(getResources(), bitmap);
					// Keeps the aspect ratio: a 40x20 bitmap with line height 30 becomes 60x30.
					image.setBounds(0, 0, size * bitmap.getWidth() / bitmap.getHeight(), size);
					text.setSpan(new ImageSpan(image), start, start + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		setText(text);
	}
}
