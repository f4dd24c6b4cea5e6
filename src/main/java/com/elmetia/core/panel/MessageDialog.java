/*
 * Shows a text message under a dialog header built by DialogViewFactory with the half background,
 * whose tap goes back to this page's onEnter. The error banner is switched off through
 * PanelManager on resume and on destroy, and pausing switches it back on.
 */
package com.elmetia.core.panel;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elmetia.page.LifeCyclePage;
import com.elmetia.res.R;

public class MessageDialog extends LifeCyclePage {
	private String text;
	private String title;
	
	public MessageDialog(Context context, String text, String title){
		super(context, null);
		this.text = text;
		this.title = title;
	}
	
	@Override
	protected View createHeaderView(Context context) {
		DialogViewFactory.DialogParams params = new DialogViewFactory.DialogParams();
		params.titleText = title;
		params.showCloseButton = true;
		return DialogViewFactory.buildDialogView(context, this, params);
	}

	@Override
	protected void onViewCreated(Context context, View parent) {
		// The layout must hold elmetia_error_text; the text is set before showContent reveals the
		// page.
		super.onViewCreated(context, parent);
		((TextView)parent.findViewById(R.id.elmetia_error_text)).setText(text);
		showContent();
	}

	@Override
	public int[] getClickableIds() {
		return null;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.elmetia_error_dialog;
	}
	
	@Override
	public void onDestroy(Context context) {
		text = null;
		PanelManager.refreshErrorBanner(context, false);
		super.onDestroy(context);
	}
	
	@Override
	public void onClick(View v) {
	}
	
	@Override
	public void onResume(Context context) {
		// The banner is hidden before the base resume and restored only after the base pause.
		PanelManager.refreshErrorBanner(context, false);
		super.onResume(context);
	}
	
	@Override
	public void onPause(Context context) {
		super.onPause(context);
		PanelManager.refreshErrorBanner(context, true);
	}
	
}
