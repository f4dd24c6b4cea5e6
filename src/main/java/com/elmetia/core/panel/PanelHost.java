package com.elmetia.core.panel;

import android.content.Context;
import android.view.View;

import com.elmetia.callback.LoadingCallback;

/**
 * The window a panel is shown in, with a loading cover over it.
 */
public interface PanelHost {
	void addView(View view);

	/** Covers the panel while loading; the callback hears when the user cancels. */
	void showLoading(LoadingCallback callback);

	/**
	 * Takes the cover that showLoading put over the panel away again.
	 */
	void hideLoading();

	void close(Context context);
}
