/*
 * Lazily created singleton that fronts the payment plugin (factory type 2) and the list of offered
 * payment methods. pay posts the request to the UI thread and either hands it to the plugin or
 * reports result code 11 through CKSDK. getPayList merges the bundled personalpay.json list with a
 * JSON config and a dated running total kept in shared preferences, and drops the entry with id 1
 * when limits are reached. onReward uses the reward listener and count that the game sets.
 */
package com.ck.sdk.plugin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ck.sdk.CKSDK;
import com.ck.sdk.IPay;
import com.ck.sdk.PayParams;
import com.ck.sdk.PayResult;
import com.ck.sdk.PluginFactory;
import com.ck.sdk.bean.PayInfo;
import com.ck.sdk.interfaces.RewardListener;
import com.ck.sdk.utils.CommonUtil;
import com.ck.sdk.utils.LogUtil;
import com.ck.sdk.utils.ObjectTranslatorUtils;
import com.ck.sdk.utils.TimeUtils;
import com.ck.sdk.utils.UpdateAppUtil;
import com.ck.sdk.utils.files.SPUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CKPay {

	private static final String TAG = "CKPay";
	private long callPayTime = 0;
	private long paySuccessTime = 0;

	private IPay payPlugin;
	private static CKPay instance;
	private RewardListener rewardListener;
	private int rewardNumber = 1;
	private CKPay(){}
	
	//是否有软件可升级
	private boolean checkHaveUpdate(){
		// Returns false when no update data is stored or it fails to parse; otherwise returns the
		// result of UpdateAppUtil.analysData.
		boolean  flag = false;
		String data = SPUtil.getString(CKSDK.getInstance().getContext(),"updateApkData","");
		if (!TextUtils.isEmpty(data)){
			try {
				JSONObject chuandata = new JSONObject(data);
				boolean isHaveUpdate = UpdateAppUtil.analysData(chuandata,CKSDK.getInstance().getContext());
				if (isHaveUpdate){
					flag = true;
				}else {
					flag = false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return flag;
	}


    private void checkPayResultTest(final PayParams data) {


        // Test dialog: the button labelled as success builds a PayResult holding only product id
        // and name, and the other button reports code 11. The dialog cannot be dismissed without
        // choosing one.
        new AlertDialog.Builder(CKSDK.getInstance().getContext()).setMessage("点击\"成功测试\"，会收到成功支付回调;" +
                "点击\"失败测试\"，会收到支付失败回调" + "\nproductId = " + data.getProductId() + ";  price=" +
                data.getPrice() + "分;  productName=" + data.getProductName())
                .setNegativeButton("成功测试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PayResult result = new PayResult();

                        result.setProductID(data.getProductId());
                        result.setProductName(data.getProductName());

                        CKSDK.getInstance().onPayResult(result);
                        showTip("");
                    }
                })
                .setPositiveButton("失败测试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CKSDK.getInstance().onResult(11, "pay failed. error:" + "测试支付失败");
                    }
                }).setCancelable(false).create().show();
    }

	public static CKPay getInstance(){
		if (instance == null) {
			instance = new CKPay();
		}
		return instance;
	}

	private void removeMobile(List<PayInfo> paylist){
		// Removes only the first entry with id 1; breaking right after remove avoids skipping the
		// element that shifts into index i.
		for (int i = 0; i < paylist.size(); i++) {
			int id = paylist.get(i).getId();
			if (id == 1) {
				paylist.remove(i);
				break;
			}
		}
	}

	private void showTip(String productId) {
		Toast.makeText(CKSDK.getInstance().getContext(), "模拟功能实现,支付成功 ", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 获取移动支付最高支付额度
	 */
	public int getMobileMaxPrice() {
		// Fixed limit, independent of the money values read in getPayList.
		return 1600;
	}

	public List<PayInfo> getPayList() {
		LogUtil.iT(CKPay.TAG, "getPayList called");
		List<PayInfo> paylist = new ArrayList<PayInfo>();
		JSONArray array = CommonUtil.getDefaultMetaInfoOrAssetsJsonArray(CKSDK.getInstance().getContext(), "personalpay.json");
		if(array!=null){
			paylist = ObjectTranslatorUtils.jsonArray2pojoList(array, PayInfo.class);
		}
		String jsonSdkResult = SPUtil.getString(CKSDK.getInstance().getContext(),"jsonSdkResult","");
		if(jsonSdkResult!=null&&!"".equals(jsonSdkResult)){
			JSONObject jsonSDK=null;
			try {
				jsonSDK = new JSONObject(jsonSdkResult);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A missing money key defaults to 3000; an explicit 0 removes the id 1 entry outright.
			String money = jsonSDK.optString("money", "3000");
			int m = Integer.valueOf(money);
			if(m==0){
				removeMobile(paylist);
				LogUtil.iT("list", paylist.toString());
			}else{
				// A missing totalMoney key makes the cap 0, which any non-negative stored total
				// reaches, so id 1 is removed.
				String totalMoney = jsonSDK.optString("totalMoney", "0");
				int maxmoney = Integer.valueOf(totalMoney);
				// Stored as amount_dayStart. The default is a zero amount stamped with today's
				// start, so with nothing stored m1 is 0.
				String money_time = SPUtil.getString(CKSDK.getInstance().getContext(), "totalMoney",0+"_"+TimeUtils.getZeroTime());
				String msgStrings[] = money_time.split("_");
				// 记录的金额只在当天有效
				int m1 = 0;
				// Example: stored 1200_T, with T equal to today's zero time, and totalMoney 1000
				// give m1 1200 >= 1000, so id 1 is removed. A stamp from an earlier day resets m1
				// to 0.
				if(Long.valueOf(msgStrings[1])==TimeUtils.getZeroTime()){
					m1 = Integer.valueOf(msgStrings[0]);
				}
				if(m1 >= maxmoney){
					removeMobile(paylist);
					LogUtil.iT("list", paylist.toString());
				}else{
					LogUtil.iT("list", paylist.toString());
				}
			}
		}else{
			LogUtil.iT("", "未读取配置信息");
		}

		return paylist;
	}
	
	/**
	 * 获取 RewardListener
	 */
	public RewardListener getRewardListener() {
		return rewardListener;
	}
	
	public void init() {
		payPlugin = (IPay) PluginFactory.getInstance().initPlugin(2);
	}


	public void onReward(){
		if(rewardListener!=null){
			// Passes rewardNumber, which is 1 unless setRewardNumber changed it.
			LogUtil.iT("CKPay", "游戏发放砖石 数量："+rewardNumber);
			rewardListener.onReward(rewardNumber) ;
		}else{
			LogUtil.iT("CKPay", "onReward 方法没调用，请cp重新接入");
		}
	}

	public void pay(final PayParams tempData) {
		LogUtil.iT(TAG, "支付接口被游戏调用"+tempData.getProductId());
        try {
			// When pay is called on the UI thread, runOnUiThread runs the runnable immediately, so
			// its exceptions reach this catch; from other threads they are raised later on the UI
			// thread.
			CKSDK.getInstance().getContext().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Both results are discarded; payPlugin.pay runs whatever they return.
					SPUtil.getInt(CKSDK.getInstance().getContext(), "game_type", 0);
					checkHaveUpdate();
					// Code 11 is the same failure code the test dialog reports.
					if (payPlugin == null) CKSDK.getInstance().onResult(11, "pay failed. error: no pay plugin");
					else payPlugin.pay(tempData);
				}
			});

        } catch (Exception e) {
             Log.e("CKSDK", "支付异常", e);
        }
	}


	public void setCallPayTime(long callPayTime) {
		this.callPayTime = callPayTime;
	}

	public void setPaySuccessTime(long paySuccessTime) {
		this.paySuccessTime = paySuccessTime;
	}

	public void setRewardListener(RewardListener rewardListener) {
		LogUtil.iT("CKPay", "setRewardListener");
		this.rewardListener = rewardListener;
	}
	
	public void setRewardNumber(int rewardNumber) {
		this.rewardNumber = rewardNumber;
	}
	
}
