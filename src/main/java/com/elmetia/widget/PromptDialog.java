/*
 * Wraps a Dialog around the caller's layout, which must contain the title container, title,
 * message and both button views found by these ids. The constructor hides the title and buttons,
 * and setTitle and setButton reveal them. Each button calls its listener with the matching Dialog
 * button constant, then dismisses.
 */
package com.elmetia.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.elmetia.res.R;

/**
 * A message dialog on a given layout holding the title, message and two button views of
 * alert_dialog. Title and buttons show only once set; a button runs its listener, then closes.
 */
public class PromptDialog extends Dialog {

	public PromptDialog(Context context, int layoutId) {
		super(context);
		// A window feature must be requested before the content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layoutId);
		findViewById(R.id.lanvotec_dialog_title_container).setVisibility(View.GONE);
		findViewById(R.id.lanvotec_dialog_positive_button).setVisibility(View.GONE);
		findViewById(R.id.lanvotec_dialog_negative_button).setVisibility(View.GONE);
	}

	public void setMessage(String message) {
		((TextView) findViewById(R.id.lanvotec_dialog_message)).setText(message);
	}

	@Override
	public void setTitle(CharSequence title) {
		((TextView) findViewById(R.id.lanvotec_dialog_title)).setText(title);
		findViewById(R.id.lanvotec_dialog_title_container).setVisibility(View.VISIBLE);
	}

	public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
		setButton(R.id.lanvotec_dialog_positive_button, text, listener, BUTTON_POSITIVE);
	}

	public void setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
		// Resolves the string resource, then takes the same path as the text form.
		setPositiveButton(getContext().getString(textId), listener);
	}

	public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
		setButton(R.id.lanvotec_dialog_negative_button, text, listener, BUTTON_NEGATIVE);
	}

	/**
	 * Calling it again replaces the button's text and listener. With a null listener the button
	 * still shows and only dismisses.
	 */
	private void setButton(int id, String text, final DialogInterface.OnClickListener listener, final int which) {
		TextView button = (TextView) findViewById(id);
		button.setText(text);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(PromptDialog.this, which);
				}
				dismiss();
			}
		});
	}
}
