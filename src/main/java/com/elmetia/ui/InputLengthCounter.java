/*
 * Shows how many characters remain in an EditText against a maximum, rendered into a TextView as
 * HTML. bind draws the counter once for the current text, caps input with a length filter, then
 * redraws on every change. Each change also records a user action whose code depends on the
 * owner's type and posts a "kt.useraction" notification.
 */
package com.elmetia.ui;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvotec.notify.NotificationCenter;
import com.elmetia.topic.ReplyComposePage;
import com.elmetia.topic.TopicDetailController;
import com.elmetia.core.CoreState;
import com.elmetia.tools.Toaster;

public class InputLengthCounter {
	
	private String format = "%1$s";
	
	public InputLengthCounter(Context context) {
	}

	/**
	 * Shows the remaining count, or when the text exceeds max the overflow amount in red without a
	 * minus sign: max 140 with 150 characters shows a red 10.
	 */
	private void updateCounter(TextView counter, String str,int max) {
		int remaining = max - str.length();
		String text;
		if(remaining < 0) {
			text = String.format(Toaster.prepareFormat(format), "<font color=\"#ff0000\">" + (-remaining) + "</font>");
		} else {
			text = String.format(Toaster.prepareFormat(format), remaining);
		}
		counter.setText(Html.fromHtml(text));
	}
	
	public void bind(final Object owner, final EditText editText, final TextView counter,final int max) {
		// Drawn before the filter is installed, so text already longer than max shows the red
		// overflow count.
		updateCounter(counter, editText.getText().toString(),max);
		
		editText.setFilters(new InputFilter[] { 
			    new InputFilter.LengthFilter(max)
			} ); 
		
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Action code 2 for a topic detail owner, 4 for a reply compose page; any other
				// owner records no action but still posts the notification.
				if(owner instanceof TopicDetailController)
					CoreState.markAction(2);
				else if(owner instanceof ReplyComposePage)
					CoreState.markAction(4);
				NotificationCenter.postNotification("kt.useraction");
				updateCounter(counter, s.toString(),max);
			}
		});
	}
}
