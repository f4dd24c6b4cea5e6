/*
 * Base for AsyncTask subclasses that can show a modal loading dialog while the task runs. The
 * dialog is created in onPreExecute on the UI thread and dismissed in onPostExecute. Cancelling
 * the dialog cancels the task with interruption. Subclasses supply the work by overriding
 * doInBackground.
 */
package com.ck.sdk.utils.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

/**
 * 异步加载工具类
 */
public class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	private static final String TAG = BaseAsyncTask.class.getSimpleName();
	protected ProgressDialog mProgressDialog;
	protected Context mContext;

	/**
	 * Read only when the dialog is built, so setCancelAble must be called before execute to have
	 * any effect.
	 */
	private boolean mCancelAble = false;

	private boolean showDialog = false;

	public BaseAsyncTask(Context context) {
		super();
		mContext = context;

	}

	/**
	 *
	 * @param showDialog showProgressDialog
	 * @param cancelAble isCancelAble
	 */
	public BaseAsyncTask(Context context,boolean showDialog,boolean cancelAble) {
		super();
		mContext = context;
		this.showDialog = showDialog;
		mCancelAble = cancelAble;
	}

	@Override
	protected Result doInBackground(Params... params) {
		// Placeholder result; subclasses call it through super and then do their own work.
		return null;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Result result) {
		super.onPostExecute(result);
		// mProgressDialog stays null when showDialog is false, hence the null check.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(showDialog) {
			mProgressDialog = ProgressDialog.show(mContext, null, "加载中...");
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					BaseAsyncTask.this.cancel(true);
				}
			});
			mProgressDialog.setCancelable(mCancelAble);
		}
	}

	public void setCancelAble(boolean cancelAble) {
		mCancelAble = cancelAble;
	}
}
