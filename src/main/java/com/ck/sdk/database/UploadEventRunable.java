/*
 * Periodically uploads stored events in batches of ten. Each run starts a worker thread and then
 * reposts itself on the handler. Holding the class lock, the worker skips all work when there is
 * no network. It purges rows past the retention window once the last upload is old enough, then
 * posts batches to the switch URL's /event path, deleting a batch only after a non-negative
 * resultCode.
 */
package com.ck.sdk.database;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.ck.sdk.CKSDK;
import com.ck.sdk.utils.DeviceUtil;
import com.ck.sdk.utils.LogUtil;
import com.ck.sdk.utils.TimeUtils;
import com.ck.sdk.utils.files.SPUtil;
import com.ck.sdk.utils.net.HttpPostUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 代码说明：上传事件线程
 *
 */
public class UploadEventRunable implements Runnable {
	Context mContext = null;
	Handler handler = null;
	private JSONArray result;

	/**控制一次上传的事件数量 */
	private int count = 10;

	public UploadEventRunable(Handler handler,Context context){
		this.handler = handler;
		this.mContext = context;
	}

	@Override
	public void run() {
		new Thread(){
			@Override
			public void run() {
				synchronized (UploadEventRunable.class) {
					if (DeviceUtil.isNetWorkAvailable(mContext)) {
						long lastTime = SPUtil.getLong(mContext, "uploadTime", 0);
						// lastTime defaults to 0, so the first run always purges. Otherwise, with
						// dates 7, a purge happens once more than 604,800,000 ms separate
						// TimeUtils.getZeroTime() from the last upload.
						if (TimeUtils.getZeroTime() - lastTime > 24 * 60 * 60 * 1000 * CkEventDaoDbImpl.dates) {

							delOldEvent();
						}

						uploadEvent();
					}
				}
			};
		}.start();
		// The interval is in minutes: a stored value wins, and zero or negative falls back to the
		// SDK default. For example, 5 reposts after 300,000 ms.
		int event_interval = SPUtil.getInt(mContext, "event_interval", -1);
		if (event_interval <= 0) {
			event_interval = CKSDK.getInstance().getEventUploadInterval();
		}
		handler.postDelayed(this, event_interval * 60 * 1000);
	}

	/**
	 * 删除超时数据
	 */
	private void delOldEvent(){
		int size =  CkEventDaoDbImpl.getInstance(mContext).finEventCountByTime();
		if (size < 1) {
			Log.i("test", "未查询到N天前的相关数据");
		}else {
			Log.i("test", "查询到天前数据长度 ："+size+"并进行删除");
			CkEventDaoDbImpl.getInstance(mContext).delOldEvent();
		}
	}

	/**
	 * 查找数据
	 */
	private String selectEventByCount(){
		result =  CkEventDaoDbImpl.getInstance(mContext).findEventsByCount(count);
		if (result == null || result.length() == 0) {
			Log.i("test", "未查询到相关数据");
			return null;
		}else {
			Log.i("test", "查询到的数据条数为=="+result.length());
			return result.toString();
		}
	}

	/**
	 * 上传数据
	 */
	private void uploadEvent(){

		String data = selectEventByCount();
		if (data == null) {
			return;
		}
		int size = result.length();

		final String skUrl = CKSDK.getInstance().getSdkSwichUrl();
		if(!TextUtils.isEmpty(skUrl)){
			LogUtil.iT("", "begin upload event data");
				JSONObject jsonObject = HttpPostUtil.doHttpPostReturnJsonObjects(mContext, skUrl + "/event", data);
				if (jsonObject != null) {
					// A missing resultCode reads as 0 and counts as success. A missing result
					// object throws, which is caught, so the interval is simply not updated.
					if(jsonObject.optInt("resultCode") >= 0){
							int event_interval;
							try {
								event_interval = jsonObject.getJSONObject("result").optInt("time");
								SPUtil.setInt(mContext, "event_interval", event_interval);
							} catch (JSONException e) {
								e.printStackTrace();
							}

							SPUtil.setLong(mContext, "uploadTime", System.currentTimeMillis());

						// The rows just sent are deleted only after a successful reply. A full
						// batch of ten triggers another round, so 25 rows go up as 10, 10 and 5.
						CkEventDaoDbImpl.getInstance(mContext).delEventByCount(size);
						if (size == count) {
							Log.i("test", "继续查找删除数据");
							uploadEvent();
						}
					}
				}
		}
	}

}
