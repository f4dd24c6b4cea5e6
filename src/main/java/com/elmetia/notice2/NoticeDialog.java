/*
 * A LoadingDialog that holds the notice pager. It clears NoticeManager.dialog when it is closed,
 * dismissed or detached, so NoticeManager.show stops treating a dialog as showing. The back key
 * goes to the pager, and the dialog is not dismissed here.
 */
package com.elmetia.notice2;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lanvotec.util.DialogUtils;
import com.lanvotec.util.KTLog;
import com.elmetia.core.panel.LoadingDialog;
import com.elmetia.widget.TabPager;

public class NoticeDialog extends LoadingDialog {
	
	private TabPager popup;

	public NoticeDialog(Context context, TabPager popup) {
		super(context);
		this.popup = popup;
	}

	@Override
	public void close(Context context) {
		KTLog.v(this.getClass().getSimpleName(), "close");
		DialogUtils.dismiss(this);
		NoticeManager.dialog = null;
	}

	@Override
	public void onBackPressed() {
		popup.onBack(this.getContext());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set in onCreate so that a dismiss from any path, not only close, clears the shared
		// reference.
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {						
			@Override
			public void onDismiss(DialogInterface dialog) { 
				NoticeManager.dialog = null;
			}
		});
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		NoticeManager.dialog = null;
	}

}
