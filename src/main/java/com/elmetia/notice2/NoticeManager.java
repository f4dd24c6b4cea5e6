/*
 * Shows active notices one at a time in a full-screen dialog, using static state shared across
 * calls. show takes the first active notice and asks the server to validate its message ids. If
 * the reply is non-empty and arrives within the optional manifest timeout, it calls showDelayed.
 * showDelayed posts showDialog to the main looper and registers a "kt.dismiss" observer. When the
 * user closes or acts on a notice, it is removed, and show runs again if notices remain and shows
 * are left. Otherwise the active list is cleared and the newest pending notice, if any, goes to
 * CoreState. reset tears down the dialog and pager and restores every static field.
 */
package com.elmetia.notice2;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;
import com.lanvotec.util.SysUtils;
import com.elmetia.analytics.Analytics;
import com.elmetia.community.CategoryRegistry;
import com.elmetia.community.Notice;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreState;
import com.elmetia.core.message.MessageApi;
import com.elmetia.notice.NoticeArrayStack;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.res.Res.DrawableRes;
import com.elmetia.res.Res.IdRes;
import com.elmetia.res.Res.LayoutRes;
import com.elmetia.widget.TabPager;

import java.util.Observer;

import org.json.JSONObject;

public class NoticeManager {
	/**
	 * Set by showDialog and cleared by NoticeDialog on close, dismiss or detach; show returns
	 * early while it is showing.
	 */
	static NoticeDialog dialog;
	private static TabPager popupView;
	private static Notice currentNotice;
	/**
	 * show decrements it; dismissNotice, the result paths and reset put it back to 1 when a round
	 * ends.
	 */
	private static int remainingShows = 1;
	static Observer dismissObserver;
	public static boolean loginRequested = false;
	/**
	 * timeoutEnabled and shownAt are set by show only when the timeout meta-data exists, and are
	 * cleared once the validation reply has been checked.
	 */
	static boolean timeoutEnabled =  false;
	static long shownAt = 0;
	/**
	 * Blocks a second validation request while one is in flight; the reply callback and reset
	 * clear it.
	 */
	static boolean requesting = false;

	/**
	 * Builds one pager on the app context on first use and reuses it until reset destroys it and
	 * nulls it.
	 */
	public synchronized static TabPager getPopupView() {
		if (popupView == null) {
			popupView = new TabPager(AppContext.getContext());
		}
		return popupView;
	}

	/**
	 * Validates the first active notice with the server before displaying it, so activeNotices is
	 * expected to be non-empty. It returns at once while a dialog is showing or a validation is
	 * pending. If the category feature is disabled, the listener gets a failure and no request is
	 * sent.
	 */
	public static void show(final int mode, final KTAccountManager.KTLoginListener argListener) {
		if (dialog != null && dialog.isShowing()) {
			return;
		}
        if (requesting) {
            return;
        }
		// These run before the feature check, so a call that the disabled feature rejects still
		// uses up a show.
		loginRequested = true;
		remainingShows--;
		currentNotice =  CoreState.activeNotices.get(0);

		if (!(CategoryRegistry.isEnabled())) {
			if (argListener != null) {
				argListener.onLoginResult(false, null, new KTError("ElmeTia Feature is disabled in portal side", "ElmeTia Feature is disabled in portal side", "ElmeTia Feature is disabled in portal side"));
			}
			return;
		}else{
			// The meta-data value is compared against a difference of System.currentTimeMillis
			// values, so it is read as milliseconds; an empty or missing value means no timeout.
			final String timeoutTime =  SysUtils.getMetaData(AppContext.getContext(),"ELMETIA_INTERSTITIALNOTIFICATION_SHOW_TIMEOUT");
			if(!TextUtils.isEmpty(timeoutTime)){
				timeoutEnabled =true;
				shownAt = System.currentTimeMillis(); 
			}

			requesting = true;
			MessageApi.validateMessages(currentNotice.messageId, new KTNetRequestListener() {
				
				@Override
				public void onNetRequestComplete(KTNetRequest req, boolean success, Object data, Object error) {
					requesting = false;
					long validatedAt =  System.currentTimeMillis();
					if (success) {
						Notice tempNotice =  new Notice();
						JSONObject ret = (JSONObject) data;
						if (ret != null) {
								// The reply's msg_ids string replaces the id; an empty string or
								// "[]" means there is nothing to show, and the notice is dropped.
								tempNotice.messageId = ret.optString("msg_ids");
						}


						if(!tempNotice.messageId.equals(null)&&!tempNotice.messageId.equals("[]")&&!tempNotice.messageId.equals("")){
							if(timeoutEnabled){

								// Example: with a timeout of 5000 and the reply arriving 3200 ms
								// after show, 3200 <= 5000, so the notice is shown; a reply at
								// 6000 ms drops it instead.
								if(validatedAt -shownAt <=(Integer.valueOf(timeoutTime))){
									NoticeManager.showDelayed(mode, argListener);

								}else{
									NoticeManager.dismissNotice(currentNotice);

								}
								// The timeout applies to this one request only.
								shownAt = 0;
								timeoutEnabled = false;

							}else{
								NoticeManager.showDelayed(mode, argListener);
							}

						}else{
							NoticeManager.dismissNotice(currentNotice);
						}
					} else {
						// A failed validation drops the notice; it does not retry.
						NoticeManager.dismissNotice(currentNotice);
					}
				}
			});
		}
	}

	private static void setupBackground(Context context, View rootView, NoticeParams params) {

		// Mode 1 switches to the light background; other modes keep the layout's default.
		if (params.mode == 1) {
			rootView.findViewById(IdRes.noticeBackground).setBackgroundResource(DrawableRes.noticeLightBackground);
		}

	}
	/**
	 * Removes the notice from both the stack and the active list. When the list is empty or no
	 * shows remain, it clears the list and restores one show for the next round.
	 */
	public static void dismissNotice(Notice notice){
		NoticeArrayStack.getInstance().removeNotice(notice);
		CoreState.activeNotices.remove(notice);
		if(CoreState.activeNotices.size()<=0||remainingShows<=0){
			CoreState.activeNotices.clear();
			remainingShows = 1;
		}
	}

	
	/**
	 * Reached through the main-looper handler. It opens a NoticeView for currentNotice in the
	 * shared pager, wraps the inflated layout in a full-screen NoticeDialog, then moves the
	 * pager's view into the panel body. AppContext.getContext() is cast to Activity, so it must be
	 * one here.
	 */
	public static void showDialog(final NoticeParams params) {
	    Context context = AppContext.getContext();
	    TabPager popup = getPopupView();
        // NoticeView calls this when the user acts on the notice. It removes the notice, reports
        // Cancelled to any listener, then shows the next active notice or falls back to the last
        // pending one.
        NoticeView.ResultCallback callback = new NoticeView.ResultCallback() {
            @Override
            public void onResult(boolean loginRequested, Notice notice) {
                CoreState.activeNotices.remove(notice);
                NoticeArrayStack.getInstance().removeNotice(notice);
                NoticeManager.loginRequested = loginRequested;
                if (params.loginListener != null) { 
                    params.loginListener.onLoginResult(false, null, new KTError("Cancelled", "Cancelled", "Cancelled"));
                }

                if (CoreState.activeNotices.size() > 0 && remainingShows > 0) {
                    show(params.mode, null);
                } else {
                    CoreState.activeNotices.clear();
                    remainingShows = 1;
                    if (CoreState.pendingNotices.size() > 0) {
                        CoreState.getInstance().showNotice(CoreState.pendingNotices.get(CoreState.pendingNotices.size() - 1));
                    }
                }
            }
        };
        popup.open(context, new NoticeView(AppContext.getContext(), currentNotice, params ,callback), null, null);
        NoticeDialog dialog = new NoticeDialog(context, popup);
        dialog.getWindow().setFlags(1024, 1024);
        params.dialog = dialog;
        ViewGroup rootView = (ViewGroup) ((Activity) context).getLayoutInflater().inflate(LayoutRes.noticeDialog, null);
        // Published before show() is called on the dialog, so a concurrent NoticeManager.show sees
        // it and returns.
        NoticeManager.dialog = dialog;
        dialog.addView(rootView);

        setupBackground(context, rootView, params);
        View closeButton = rootView.findViewById(IdRes.noticeClose);
        Window window = dialog.getWindow();
        // The window is stretched to the display's width and height, and the width is applied
        // again through the window attributes.
        Display d = window.getWindowManager().getDefaultDisplay(); 
        window.setLayout(d.getWidth(), d.getHeight());
        android.view.WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = d.getWidth();
        dialog.getWindow().setAttributes(lp); 
        dialog.show();

        ViewGroup notice_panel_body = (ViewGroup) rootView.findViewById(IdRes.noticePanelBody);
        // The pager view is reused across dialogs, so it is detached from any earlier parent
        // first; adding a view that still has a parent throws.
        ViewGroup parent = (ViewGroup) popup.getView().getParent();
        if ( parent != null && parent.indexOfChild(popup.getView()) !=-1){
            parent.removeView(popup.getView());
        }
        notice_panel_body.addView(popup.getView());
        // Close calls dismiss, and so reset, before deciding, which puts remainingShows back to 1.
        // If another notice is still active, show then runs for it.
        if (params.showClose) {
            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    CoreState.activeNotices.remove(currentNotice);
                    NoticeArrayStack.getInstance().removeNotice(currentNotice);
                    loginRequested = false;
                    NoticeManager.dismiss();
                    if(params.loginListener != null){
                        params.loginListener.onLoginResult(false, null, new KTError("Cancelled", "Cancelled", "Cancelled"));
                    }
                    
                    if (CoreState.activeNotices.size() > 0 && remainingShows > 0) {
                        show(params.mode, null);
                    } else {
                        CoreState.activeNotices.clear();
                        remainingShows = 1;
                        if(CoreState.pendingNotices.size()>0){
                            CoreState.getInstance().showNotice(CoreState.pendingNotices.get(CoreState.pendingNotices.size()-1));
                        }
                    }
                }
            });
        } else {
            closeButton.setVisibility(View.GONE);
        }
		Analytics.reportUsage(context);		
	}

	/**
	 * Destroys the pager, closes the dialog, then restores every static field to its starting
	 * value so the next show starts from scratch. It only nulls dismissObserver; dismiss is the
	 * path that unregisters it first.
	 */
	public static void reset() {
		if (popupView != null) {
			popupView.destroy(AppContext.getContext());
		}
		if (dialog != null) {
			dialog.close(AppContext.getContext());
		}
		dialog = null;
		currentNotice = null;
		loginRequested = false;
		remainingShows = 1;
		popupView = null;
		dismissObserver = null;
		timeoutEnabled = false;
		shownAt = 0;
		requesting = false;
	}
	
	/**
	 * Posts a message instead of calling showDialog directly, so the dialog is built on the main
	 * looper even when this runs from a network callback. Each call also installs a new
	 * "kt.dismiss" observer that tears everything down through dismiss.
	 */
	public static void showDelayed(int mode, KTAccountManager.KTLoginListener loginListener) {
		final NoticeParams params = new NoticeParams();
		params.showClose = true;
		params.cancelable = false;
		params.loginListener = loginListener;
		params.mode = mode;
		Handler handler = createHandler();
		handler.sendMessage(handler.obtainMessage(0, params));
		
		dismissObserver = new Observer() {
			@Override
			public void update(java.util.Observable observable, Object data) {
				if (data != null && data instanceof Notification) {
					String name = ((Notification) data).name;
					if ("kt.dismiss".equals(name)) {
						dismiss();
					}
				}
			};
		};
		
		NotificationCenter.addObserver(dismissObserver, "kt.dismiss");
	}
	
	/**
	 * Unregisters the observer before reset nulls the reference to it.
	 */
	public static void dismiss() {
		NotificationCenter.unregisterObserver(dismissObserver);
		reset();
	}
	
	/**
	 * what 0 shows the dialog for the NoticeParams in obj; what 1 resets and resumes the app only
	 * while loginRequested is set. Returning false lets the Handler's own handleMessage run too.
	 */
	private static Handler createHandler() {
		return new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					showDialog((NoticeParams) msg.obj);
					break;
				case 1:
					if(loginRequested){
						reset();
						loginRequested = false;
						AppContext.resumeApp();
					}
					
					break;
				default:
					break;
				}
				return false;
			}
		});
	}
}
