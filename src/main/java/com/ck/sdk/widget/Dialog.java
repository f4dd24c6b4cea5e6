/*
 * Shows a dialog whose layout and confirm button are looked up by resource name in the host app's
 * package. Pressing the button relaunches the context's class in a fresh task and then kills the
 * current process, which restarts the app.
 */
package com.ck.sdk.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ck.sdk.CKSDK;
import com.ck.sdk.utils.LogUtil;

public class Dialog extends android.app.Dialog{
	
	protected static final String TAG = "Dialog";
	public Dialog(Context context, int theme) {
		super(context,theme);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Resources are resolved by name at run time with getIdentifier, so the host package must
		// contain the layout ck_ckall_dialog and the id ck_ckall_yes.
		setContentView(CKSDK.getInstance().getContext().getResources().getIdentifier("ck_ckall_dialog", "layout", CKSDK.getInstance().getContext().getPackageName()));
		Button yesButton = (Button) findViewById(CKSDK.getInstance().getContext().getResources().getIdentifier("ck_ckall_yes", "id", CKSDK.getInstance().getContext().getPackageName()));
		
		yesButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CKSDK.getInstance().getContext(),CKSDK.getInstance().getContext().getClass());
				// NEW_TASK lets a non-activity context start the activity, and CLEAR_TASK drops
				// the existing task so the relaunch starts with an empty back stack.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				CKSDK.getInstance().getContext().startActivity(intent);   
				LogUtil.i(TAG, "重启");
				// The process is killed right after startActivity so that the new launch runs in a
				// fresh process.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
	}
	
}
