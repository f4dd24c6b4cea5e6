/*
 * Builds and shows PromptDialog instances for location, contacts and generic messages, wiring each
 * button to a page callback, a preference write, a Handler message or a caller listener. Each
 * method creates a fresh dialog, sets message, title and buttons, and shows it at once; no state
 * is kept between calls. The per-user preference keys are formed by appending the logged-in user's
 * id, so a user must be logged in before the location-skip or contacts-enable buttons are pressed.
 */
package com.elmetia.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.provider.Settings;

import com.lanvotec.util.PreferenceUtil;
import com.elmetia.core.AppContext;
import com.elmetia.lbs.page.LocationPage;
import com.elmetia.login.LoginManager;
import com.elmetia.page.LifeCyclePage;
import com.elmetia.res.Res.LayoutRes;
import com.elmetia.res.Res.ResString;
import com.elmetia.widget.PromptDialog;

public class Dialogs {
	
	/**
	 * Non-cancelable location prompt; the page passed in must also be a LocationPage, because the
	 * skip button casts it to one.
	 */
	public static void showLocationPrompt(Context context, final LifeCyclePage page, int layoutResID, int msgResID, 
    		int positiveResID,int negativeResID) {
		PromptDialog dialog = new PromptDialog(context, layoutResID);
		dialog.setMessage(context.getString(msgResID));
		dialog.setCancelable(false);
		// The label from positiveResID goes on the negative button, and its click re-enters the
		// page.
		dialog.setNegativeButton(context.getString(positiveResID), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				page.onEnter(context);
			}
		});
		// The label from negativeResID goes on the positive button, whose click records the skip
		// and notifies the page.
		dialog.setPositiveButton(context.getString(negativeResID), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor t = PreferenceUtil.getEditor(context);
				// The key is per user, so skipping for one account does not hide the prompt for
				// another.
				t.putBoolean("kt_comfirm_lbs_skip" + LoginManager.getLoginUser().userId, true);
				// The flag is committed before onLocationSkipped runs, so the page's callback
				// already sees the stored skip.
				PreferenceUtil.commit(t);
				((LocationPage)page).onLocationSkipped();
			}
		});
		dialog.show();
	}
	/**
	 * Reports the choice through the handler instead of a page callback: message 1 when contacts
	 * are enabled, message 2 otherwise.
	 */
	public static void showContactsPrompt(Context context, final LifeCyclePage page, int layoutResID, int msgResID, 
			int positiveResID,int negativeResID,final Handler handler) {
		PromptDialog dialog = new PromptDialog(context, layoutResID);
		dialog.setCancelable(false);
		dialog.setMessage(context.getString(msgResID));
		dialog.setNegativeButton(context.getString(positiveResID), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				handler.sendEmptyMessage(2);
			}
		});
		dialog.setPositiveButton(context.getString(negativeResID), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The preference is written before message 1 is sent, so the handler's code for
				// message 1 already sees the stored flag.
				PreferenceUtil.putBoolean(context, "kt_friend_CONTACTS_IS_ENABLE" + LoginManager.getLoginUser().userId, true);
				handler.sendEmptyMessage(1);
			}
		});
		dialog.show();
	}
	/**
	 * Title and message are set only when non-null and non-empty, so a blank argument keeps the
	 * layout's default.
	 */
	public static void showMessageDialog(Context context,String title,String msg,int positiveResID,int negativeResID,DialogInterface.OnClickListener listener,boolean needNegativeButton) {
		PromptDialog dialog = new PromptDialog(context, LayoutRes.alert_dialog);
		if (msg != null && msg.length() > 0) {
			dialog.setMessage(msg);
		}

		if (title != null && title.length() > 0) {
			dialog.setTitle(title);
		}
		
		dialog.setPositiveButton(context.getString(positiveResID), listener);
		if(needNegativeButton){
			// The no-op listener still shows a negative button, which just closes the dialog.
			dialog.setNegativeButton(context.getString(negativeResID), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		}
		dialog.show();
	}
	/**
	 * Same as showMessageDialog, but the button labels are fixed to the ok and cancel strings.
	 */
	public static void showSimpleDialog(Context context,String title, String msg,
			android.content.DialogInterface.OnClickListener listener,boolean needNegativeButton) {
			PromptDialog mDlg = new PromptDialog(context, LayoutRes.alert_dialog);
			if (msg != null && msg.length() > 0) {
				mDlg.setMessage(msg);
			}

			if (title != null && title.length() > 0) {
				mDlg.setTitle(title);
			}
			
			mDlg.setPositiveButton(context.getString(ResString.ok), listener);
			if(needNegativeButton){
				mDlg.setNegativeButton(context.getString(ResString.cancel), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
			}
			mDlg.show();
		}
	
	/**
	 * Unlike showLocationPrompt, this dialog keeps its default cancelable setting.
	 */
	public static void showLocationSettingsPrompt(Context context, final LifeCyclePage page, int layoutResID, int msgResID, 
    		int positiveResID,int negativeResID) {
		PromptDialog dialog = new PromptDialog(context, layoutResID);
		dialog.setMessage(context.getString(msgResID));
		dialog.setNegativeButton(context.getString(positiveResID), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				page.onEnter(context);
			}
		});
		// Opens the system location settings for result through the app context, which must
		// therefore be an Activity when clicked.
		dialog.setPositiveButton(context.getString(negativeResID), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((Activity)AppContext.getContext()).startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
			}
		});
		dialog.show();
	}

}
