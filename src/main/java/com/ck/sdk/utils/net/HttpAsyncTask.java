/*
 * Runs one HTTP POST described by a RequestBean off the UI thread and passes the response
 * JSONObject, cast to Result, to onPostExecute. Dialog handling comes from BaseAsyncTask.
 */
package com.ck.sdk.utils.net;

import android.content.Context;

import com.ck.sdk.bean.RequestBean;

import org.json.JSONObject;

/**
 * HttpPost提交数据异步加载工具类
 */
public class HttpAsyncTask<Result> extends BaseAsyncTask<RequestBean, Void,Result> {

    public HttpAsyncTask(Context context) {
        super(context);
    }

    public HttpAsyncTask(Context context, boolean showDialog, boolean cancelAble) {
        super(context, showDialog, cancelAble);
    }

    @Override
    protected Result doInBackground(RequestBean... bean) {
        super.doInBackground(bean);
        // Only the first argument is used; execute must be given at least one bean.
        RequestBean requestBean = bean[0];
        JSONObject result = HttpPostUtil.doHttpPostReturnJsonObject(mContext, requestBean);
        if (result == null || isCancelled()) {
            return null;
        }
        // The cast is unchecked and erased at run time, so a Result type that is not a JSONObject
        // fails only where the caller uses the value.
        return (Result) result;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        // The base call has already dismissed the dialog before this early return.
        if (isCancelled() || result == null) {
            return;
        }
    }
}
