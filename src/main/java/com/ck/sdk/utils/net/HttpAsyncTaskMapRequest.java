/*
 * Posts form parameters taken from a map off the UI thread, with the target address carried in the
 * same map under the key "url". The response JSONObject is cast to Result and delivered through
 * the BaseAsyncTask dialog lifecycle.
 */
package com.ck.sdk.utils.net;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * HttpPost提交数据异步加载工具类
 * 参数格式 url --> ""
 * key1 --> value1
 * ......
 *
 */
public class HttpAsyncTaskMapRequest<Result> extends BaseAsyncTask<HashMap<String, String>, Void,Result> {

    public HttpAsyncTaskMapRequest(Context context) {
        super(context);
    }

    public HttpAsyncTaskMapRequest(Context context,boolean showDialog,boolean cancelAble) {
        super(context, showDialog, cancelAble);
    }

    @Override
    protected Result doInBackground(HashMap<String, String>... params) {
        super.doInBackground(params);
        HashMap<String, String> requestParams = params[0];
        String url = requestParams.get("url");
        // Removes "url" from the caller's own map so it is not sent as a parameter; reusing that
        // map for a second request therefore loses the address. A map without "url" gives a null
        // url.
        requestParams.remove("url");
        JSONObject result = HttpPostUtil.doHttpPostReturnJsonObject(mContext, url,requestParams);
        if (result == null || isCancelled()) {
            return null;
        }
        // A failed or cancelled request yields null; otherwise this is the same unchecked cast as
        // in HttpAsyncTask.
        return (Result) result;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        if (isCancelled() || result == null) {
            return;
        }
    }
}
