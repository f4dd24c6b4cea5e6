/*
 * Builds the shown text from the content by putting a clickable span over each occurrence of each
 * added link word. The link movement method set in the constructor routes taps to those spans.
 * Each span passes its own word to whatever listener is set at the time of the tap.
 */
package com.elmetia.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A text view whose added link words are shown as links in the content; a tap on one gives the
 * word to the link listener.
 */
public class KTLinkableTextView extends TextView {

	public interface OnLinkClickListener {
		void onLinkClick(View view, String link);
	}

	private final ArrayList<String> links = new ArrayList<String>();
	private OnLinkClickListener linkListener;

	public KTLinkableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Links added later apply only from the next setContent call.
	 */
	public void addLink(String link) {
		links.add(link);
	}

	public void setOnLinkClickListener(OnLinkClickListener listener) {
		linkListener = listener;
	}

	public void setContent(String content) {
		SpannableString text = new SpannableString(content);
		for (final String link : links) {
			// The search resumes after the end of each match, so overlapping repeats are linked
			// once. An empty word is skipped.
			for (int start = content.indexOf(link); start >= 0 && link.length() > 0; start = content.indexOf(link, start + link.length())) {
				text.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						if (linkListener != null) {
							linkListener.onLinkClick(widget, link);
						}
					}
				}, start, start + link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		setText(text);
	}
}
