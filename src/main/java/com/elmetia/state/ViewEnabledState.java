/*
 * Enables a view and makes it clickable only while all of its conditions hold; dispose clears the
 * view reference through onReset.
 */
package com.elmetia.state;

import android.view.View;

/**
 * 观察者模式，根据条件有条件判断所包含的view是否启用
 */
public class ViewEnabledState extends ConditionalState {
	private View view;

	/**
	 * 构造函数
	 */
	public ViewEnabledState(View view) {
		this.view = view;
	}
 
	@Override
	protected void onReset() {
		view = null;
		super.onReset();
	}

	@Override
	protected void applyState(boolean conditionMet) {
		view.setEnabled(conditionMet);
		view.setClickable(conditionMet);
	}
}
