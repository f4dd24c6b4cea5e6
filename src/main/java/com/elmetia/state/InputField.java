package com.elmetia.state;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * A text field as a condition: met while its text passes every rule added with addListener (each
 * rule is tested with this field and the text). Every edit notifies the states it belongs to.
 */
public class InputField extends ConditionHolder implements TextWatcher {

	private TextView view;

	/**
	 * Registers at once, so every edit from now on, typed or set in code, notifies the states.
	 */
	public InputField(TextView view) {
		this.view = view;
		view.addTextChangedListener(this);
	}

	/** Whether the text passes every rule; pages may override it with their own test. */
	public boolean isValid() {
		// With no rules added, any text is valid.
		String text = view.getText().toString();
		for (ConditionListener rule : getListeners()) {
			if (!rule.test(this, text)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean checkCondition() {
		// Goes through isValid, so a page's override also decides the condition.
		return isValid();
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Notified after every edit; the states then ask checkCondition again.
		notifyStates();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/** Also stops listening to the field, whose later edits would reach the released lists. */
	@Override
	protected void release() {
		view.removeTextChangedListener(this);
		super.release();
	}
}
