/*
 * Shows a full-screen splash image, then starts org.cocos2dx.lua.AppActivity by class name and
 * closes itself.
 */
package com.ck.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

public class SplashActivity extends Activity
 {
	 
	/**
	 * Posted with a delay on the main thread, so the handoff runs only after the image has been
	 * shown.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			startNextActivity();
		}
	};
	
    // Shows the "ck_splash" drawable for two seconds, or skips straight on if it is missing.
    private void appendAnimation() {
    	ImageView splashView = new ImageView(this);
    	Handler h = new Handler();
    	// getIdentifier returns 0 when no drawable of that name is packaged.
    	int splashRes = getResources().getIdentifier("ck_splash", "drawable", getPackageName());
    	if (splashRes == 0) {
    		startNextActivity();
    	} else {
    		Drawable splash = getResources().getDrawable(splashRes);
    		splashView.setScaleType(ImageView.ScaleType.FIT_XY);
    		splashView.setImageDrawable(splash);
    		setContentView(splashView);
    		h.postDelayed(runnable, 2000);
    	}
    }

	private void startNextActivity() {
		try {
			Class<?> nextClass = Class.forName("org.cocos2dx.lua.AppActivity");
			startActivity(new Intent(this, nextClass));
			// Finishing keeps Back in the next activity from returning to the splash.
			finish();
		} catch (Exception e) {
			// If the class cannot be loaded or started, the error is only printed and the splash
			// stays open.
			e.printStackTrace();
		}
    }
	 
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
	    // Must come before setContentView in appendAnimation, since window features cannot be
	    // requested after content is set.
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	    		WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
	    appendAnimation();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    }
	 
}
