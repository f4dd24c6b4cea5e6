/*
 * Receives payment SDK callbacks and relays purchase outcomes to the game's native code. StartIap
 * sends a purchase to CKPay only once onInitResult has set mInit, and init failure code 2 clears
 * it again. Success and failure are posted to the AppActivity's UI thread, where static native
 * hooks run.
 */
package org.cocos2dx.lua;

import android.content.Context;
import android.util.Log;

import com.ck.sdk.ICKSDKListener;
import com.ck.sdk.InitResult;
import com.ck.sdk.LoginResult;
import com.ck.sdk.PayParams;
import com.ck.sdk.PayResult;
import com.ck.sdk.plugin.CKPay;

public class SmsIAPListener implements ICKSDKListener
{
    private final String TAG = "SmsIAPListener";
	private boolean mInit = false;
    private AppActivity context = null;
    /**
     * The context must be an AppActivity or the cast throws; it is used to post results to the UI
     * thread.
     */
    public SmsIAPListener(Context context)
    {
        this.context = (AppActivity)context;
    }

    public void StartIap(final Context context, final PayParams params)
    {
		if(mInit)
		{
			CKPay.getInstance().pay(params);
		}
		else
		{
			this.context.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
				}
			});
		}
    }

	/**
	 * init result
	 * @param result
	 */
	public void onInitResult(InitResult result)
	{
		// Any init result, whatever it holds, marks the SDK ready.
		mInit = true;
	}
	
	/**
     * Result of unified login interface of the SDK
     * 
     * @param result Login Result
     */
    public void onLoginResult(LoginResult result)
    {
    }

	/**
	 * 退出账号
	 */
	public void onLogout()
	{
	}
	
	/**
	 * 账户切换
	 * @param loginVO
	 */
	public void onSwitchAccount(LoginResult loginVO)
	{

	}
	
	/**
	 * 切换账号记录
	 */
	public void onSwitchAccount()
	{

	}
	
	/**
	 * 防沉迷
	 */
	public void onAuthResult(boolean isOnlineAuth_, int errorCode, String message,
			final String data)
	{
	}
	
	/**
	 * 支付回调
	 * @param payResult
	 */
    public void onPayResult(final PayResult payResult)
    {

	 Log.d(TAG,
		"SDK pay succ, msg : " + payResult);
		// The product ID goes to the native success hook on the UI thread rather than on the
		// callback's thread.
		context.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AppActivity.runNativeEGamePaySucceed(payResult.getProductID());
			}
		});
    }

    
    public void onResult(int errorCode, String message)
    {
		// Codes 2, 11 and 5 mean init, pay and login failure; other codes are only logged.
		switch(errorCode)
		{
			// SDK init failed
			case 2:
			{
				mInit = false;
				context.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
					}
				});
				Log.e(TAG,
				"SDK Init failed, msg : " + message);
				break;
			}
			// pay failed
			case 11:
			{
				Log.e(TAG,
					"pay falied code  " + errorCode + "msg " + message);
				context.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Unlike success, the failure hook gets no product ID or message.
						AppActivity.runNativeEGamePayFailed();
					}
				});
				break;
			}
			// login failed
			case 5:
			{
				Log.e(TAG,
					"login falied code  " + errorCode + "msg " + message);
				break;
			}
			default:{
				Log.e(TAG,
				"code  " + errorCode + "msg " + message);
			}
		}
    }     
}
