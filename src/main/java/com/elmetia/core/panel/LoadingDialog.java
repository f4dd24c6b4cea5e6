/*
 * Base dialog whose content is a single view with a spinner overlay stacked above it, used to
 * show, time out and hide a loading state. show and dismiss register and clear this dialog as the
 * PanelManager host. showLoading(callback) starts the spinner and a countdown. If the overlay is
 * still visible when the countdown finishes, it switches to a cancel state whose button calls the
 * callback and hides loading. The rotation animation and the countdown are static, so all
 * instances share them and the latest call's setup wins.
 */
package com.elmetia.core.panel;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;

import com.lanvotec.util.CountdownTimer;
import com.elmetia.callback.LoadingCallback;
import com.elmetia.res.Res;

public abstract class LoadingDialog extends Dialog implements PanelHost {

	/**
	 * Static, so one timer is shared by every LoadingDialog; each showLoading(callback) call
	 * gives it a listener for that dialog and callback.
	 */
	private static CountdownTimer loadingTimer;
	
	private static Animation loadingAnimation;
	
	/**
	 * Expects addView to have run, since the overlay and its spinner are looked up in that
	 * content. The shared rotation, one full turn every 1500 ms, repeated, with a linear
	 * interpolator, is created only once and then reused.
	 */
	private void startLoadingSpinner() {
		View theLoading = findViewById(Res.IdRes.LOADING_VIEW);
		View theSmallLoading = ((View)theLoading.getParent()).findViewById(Res.IdRes.LOADING_SPINNER);
		if (this.loadingAnimation == null) {
			this.loadingAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			this.loadingAnimation.setDuration(1500);
			this.loadingAnimation.setRepeatCount(Animation.INFINITE);
			this.loadingAnimation.setInterpolator(new LinearInterpolator());
		}
		theSmallLoading.setAnimation(this.loadingAnimation);
		
		View coveredView = ((View)theLoading.getParent());
		int width = coveredView.getWidth();
		int height = coveredView.getHeight();
		// Before the parent is laid out its size is 0, so the overlay keeps its existing layout
		// params until a later call sees real dimensions.
		if(width > 0 && height > 0) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) theLoading.getLayoutParams();
			params.width = width;
			params.height = height;
			theLoading.setLayoutParams(params);
		}
		theLoading.setVisibility(View.VISIBLE);
		loadingAnimation.startNow();
	}
	
	public LoadingDialog(Context context) {
		super(context);
		Window window = getWindow();
		// requestFeature must run before any content is set, which is why it sits in the
		// constructor ahead of any addView call.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		setCancelable(false);
	}

	@Override
	public void addView(View subView) {
		FrameLayout baseView = new FrameLayout(getContext());
		FrameLayout.LayoutParams mypm = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		baseView.setLayoutParams(mypm);
		baseView.addView(subView);

		// The overlay is added after subView so it is drawn over it, and it stays hidden until a
		// showLoading call.
		View loadingView = getLayoutInflater().inflate(Res.LayoutRes.LOADING, null);
		loadingView.setVisibility(View.GONE);
		baseView.addView(loadingView);
		setContentView(baseView);
	}
	
	@Override
	public void dismiss() {
		PanelManager.setHost(null);
		super.dismiss();
	}
	
	@Override
	public void hideLoading() {
		if(this.loadingAnimation != null) {
			this.loadingAnimation.cancel();
		}
		// Restoring the normal group and hiding the cancel group resets the overlay, so the next
		// showLoading opens in its normal state rather than the cancel state.
		findViewById(Res.IdRes.LOADING_NORMAL_GROUP).setVisibility(View.VISIBLE);
		findViewById(Res.IdRes.LOADING_CANCEL_GROUP).setVisibility(View.GONE);
		findViewById(Res.IdRes.LOADING_VIEW).setVisibility(View.GONE);
		if(loadingTimer != null && loadingTimer.isRunning()){
			loadingTimer.stop();
		}
	}
	
	public boolean isLoadingShowing(){
		return findViewById(Res.IdRes.LOADING_VIEW).getVisibility() == View.VISIBLE;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OnDismissListener listener = new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		};
		this.setOnDismissListener(listener);
	}
	
	@Override
	public void show() {
		PanelManager.setHost(this);
		super.show();
	}
	
	public void showCancelLoadingView(){
		// Needs loadingAnimation to exist, so this may only run after a showLoading call. The same
		// shared animation is moved to the cancel spinner and restarted.
		this.loadingAnimation.cancel();
		View theView = findViewById(Res.IdRes.LOADING_VIEW);
		findViewById(Res.IdRes.LOADING_NORMAL_GROUP).setVisibility(View.GONE);
		View theSmallLoading = findViewById(Res.IdRes.LOADING_CANCEL_SPINNER);
		theSmallLoading.setAnimation(this.loadingAnimation);
		theView.findViewById(Res.IdRes.LOADING_CANCEL_GROUP).setVisibility(View.VISIBLE);
		this.loadingAnimation.startNow(); 
	}
	
	public void showLoading() {
		View theLoading = findViewById(Res.IdRes.LOADING_VIEW);
		View theSmallLoading = ((View)theLoading.getParent()).findViewById(Res.IdRes.LOADING_SPINNER);
		// Unlike startLoadingSpinner, this always builds a new rotation, replacing the shared one
		// for every dialog.
		this.loadingAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		this.loadingAnimation.setDuration(1500);
		this.loadingAnimation.setRepeatCount(Animation.INFINITE);
		this.loadingAnimation.setInterpolator(new LinearInterpolator());
		theSmallLoading.setAnimation(this.loadingAnimation);
		
		View coveredView = ((View)theLoading.getParent());
		int width = coveredView.getWidth();
		int height = coveredView.getHeight();
		if(width > 0 && height > 0) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) theLoading.getLayoutParams();
			params.width = width;
			params.height = height;
			theLoading.setLayoutParams(params);
		}
		theLoading.setVisibility(View.VISIBLE);
		loadingAnimation.startNow();
	}

	@Override
	public void showLoading(final LoadingCallback callback) {
		startLoadingSpinner();
		// The timer is created on first use and then reused. Each call replaces its listener, so
		// only the most recent dialog and callback react when it finishes.
		if(loadingTimer == null){
			loadingTimer = new CountdownTimer(5, 1);
		}
		loadingTimer.setListener(new CountdownTimer.Listener() {
			// when the timer runs out while loading is still shown, offer a cancel button
			@Override
			public void onFinish(CountdownTimer timer) {
				// This check skips the cancel state when the overlay was already hidden before the
				// countdown ended.
				if(isLoadingShowing()){
					findViewById(Res.IdRes.LOADING_CANCEL_BUTTON).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// A null callback is allowed; the button then only hides the loading
							// overlay.
							if(callback != null){
								callback.onCancel();
							}
							hideLoading();
						}
					});
					showCancelLoadingView();
				}
			}
			
			@Override
			public void onStart(CountdownTimer timer) {
			}
			
			@Override
			public void onTick(CountdownTimer timer, int tick) {
			}
		});
		loadingTimer.start();
	}
}
