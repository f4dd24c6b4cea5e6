/*
 * Gates ad display for the host activity and launches an ad plugin run under DroidPlugin's
 * PluginManager. Construction registers config request types, a lifecycle callback, a
 * plugin-service listener and a broadcast receiver. When CacheDataUtil.isMETA_INFFileExist("ad")
 * holds, it also parses the cached "ad_config" JSON into thresholds, and asynAction repeats that
 * parse when a fresh config arrives. loadAd checks paid money and minutes played against those
 * thresholds. showAdCheck then starts the plugin activity for interstitials and videos, or
 * broadcasts show and hide commands for banners. Plugin setup and the delayed float view start
 * only after the config has enabled ads and the plugin service is connected, whichever comes last.
 */
package com.ck.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.ck.sdk.aa.floatview.plugin.VAAImpl;
import com.ck.sdk.aa.floatview.receiver.MyBroadcastReceiver;
import com.ck.sdk.aa.floatview.utils.ADCacheDataUtil;
import com.ck.sdk.aa.floatview.utils.PluginUtil;
import com.ck.sdk.aa.floatview.utils.SPADVideoUtil;
import com.ck.sdk.adapter.CKAdAdapter;
import com.ck.sdk.bean.ADRateBean;
import com.ck.sdk.plugin.CKPay;
import com.ck.sdk.utils.CommonUtil;
import com.ck.sdk.utils.GetCfgParamUtil;
import com.ck.sdk.utils.LogUtil;
import com.ck.sdk.utils.ObjectTranslatorUtils;
import com.ck.sdk.utils.files.CacheDataUtil;
import com.ck.sdk.utils.files.SPUtil;
import com.morgoo.droidplugin.pm.PluginManager;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AAASDK extends CKAdAdapter implements ServiceConnection {
	private static final String TAG = "AAASDK";
	/**
	 * Stored in milliseconds by setTotalTime; readers divide by 60000 to get minutes.
	 */
	private static final String USERTOTALTIME = "userTotalTime";	//累计已使用总时间
	public static final String VIDEOSHOWTIMES = "videoShowTimes";	//视频总播放数
	private Activity mContext;
	/**
	 * The constructor sets this itself, so an AAASDK built directly also replaces the one
	 * getInstance returns.
	 */
	private static AAASDK instance = null;
	private Handler handler;
	/**
	 * 是否启用单独的广告展示（由CacheDataUtil.isEnableSignAd决定），为true时跳过付费和时长的限制
	 */
	private boolean isEnableSignAd = false;
	/**后台配置是否显示广告*/
	private boolean isShowAD;
	
	/**
	 * Counts interstitial launches since the last video substitution; showAdCheck resets it to 0
	 * once it reaches instTime.
	 */
	private int instHsveShowTime = 0;//已展示插屏的次数
	private int instTime = 10 * 1000;//每x次插屏广告中显示一次视频广告
	private int rewardNumber = 0;//每看完x次视频获取1次奖励；
	private JSONObject androidsad;//读取到的广告配置参数信息
	/**
	 * Session start, set once in initSDK; getkeepThisTime measures from here and onDestroy adds
	 * the span to the stored total.
	 */
	private long startTimeMillis;
	private int videoShowMaxTime = 1000;//视频广告累计显示的最大次数
	private int videoShowMaxTimeOneDay = 20;//一天中视频广告的最大显示次数（每天存储）
	
	/**
	 * 玩家已支付的钱，使用时需要除以100
	 */
	private int money = 100;
	/**插件是否已经被初始化*/
	private boolean isPluginInit = false;
	/**是否已经启动过广告插件了*/
	private boolean haveLanchAdPlugin = false;
	private MyBroadcastReceiver mBroadcastReceiver;
	private boolean initSuc;
	public AAASDK(Activity context) {
		super();
		mContext = context;
		
		// initSDK runs first so startTimeMillis and the listeners exist before any config is
		// parsed.
		initSDK();
		// 初始化广告插件
		if(CacheDataUtil.isMETA_INFFileExist("ad")){
			initConfigAndPlugin();
		}
		instance = this;
	}
	
	/**
	 * Lazy singleton without synchronization; the context argument only matters on the first call.
	 */
	public static AAASDK getInstance(Activity context) {
		if(instance == null){
			//创建对象
			instance = new AAASDK(context);
		}
		return instance;
	}
	/**浮标显示配置，传给浮标初始化*/
	private int isShowFloatView;
	/**是否依赖游戏中支付的钱进行逻辑的控制*/
	private boolean isDependOnPay;

	/**上一次显示的banner广告位置，加入该变量是为了防止关闭类型的是banner时，替换正在显示的其他类型广告*/
	private int position;

	/**
	 * Minutes; compared with getkeepThisTime and also used as the minimum float view delay.
	 */
	private int keepOnceTime;//当次使用的最少时长
	
	/**
	 * Minutes; compared with getTotalTime, which adds stored and current session time.
	 */
	private int keepTotalTime;//累计使用总时长
	
	/**
	 * Compared as maxMoney/100 with integer division, so 650 becomes 6 and the gate closes once
	 * total money exceeds 6.
	 */
	private int maxMoney;//最大付费金额，超过后不再显示广告
	
	/**
	 * adtype:1-banner广告，2-插屏广告，3-第三方广告
	 * adPosition:广告位置
	 */
	@Override
	public void loadAd(int adtype, int adPosition) {
		// Sign-ad mode skips every money and play-time gate and goes straight to the per-type
		// checks.
		if(isEnableSignAd){
			showAdCheck(adtype, adPosition);
		}else if(isShowAD){
			// The gates run in order and the first one that fails only logs; an ad is shown only
			// after all three pass.
			if(CacheDataUtil.getUserTotalMoney(mContext) > (maxMoney/100)){

				LogUtil.iT("maxMoney", maxMoney);
				LogUtil.iT(TAG, "付费金额已满足");
			}else if(getTotalTime() < keepTotalTime){

				LogUtil.iT("keepTotalTime", keepTotalTime);
				LogUtil.iT(TAG, "使用总时长未超过");
			}else if(getkeepThisTime() < keepOnceTime){
				LogUtil.iT("keepTotalTime", keepOnceTime);
				LogUtil.iT(TAG, "当次时长未超过");
			}else{
				showAdCheck(adtype, adPosition);
			}
		}else{
			LogUtil.iT(TAG, "后台没有配置isShowAD");
		}
	}

	/**
	 * Type 3 always launches the plugin, type 2 needs a per-position check unless sign-ad mode is
	 * on, and type 1 broadcasts a banner show; other types do nothing.
	 */
	private void showAdCheck(int adtype, int adPosition) {
		if(androidsad == null){
			LogUtil.iT(TAG, "广告数据为空，请重新加载");
		}else if(adtype == 3){// 第三方或者自有视频广告
			launchPlugin(adtype, adPosition);
		}else if(adtype == 2){
			boolean isLaunch = false;
			if(isEnableSignAd){
				isLaunch = true;
			}else{
				isLaunch = ADCacheDataUtil.checkShowAdByPosition(mContext, adPosition, androidsad,money,isDependOnPay);
			}
			if(isLaunch){
				// With instTime 3, eligible calls 1 to 3 launch interstitials (counter 1, 2, 3)
				// and call 4 launches a video and resets to 0. The counter advances even if
				// launchPlugin cannot start the plugin.
				if(instHsveShowTime == instTime){
					//替换为第三方广告
					launchPlugin(3, adPosition);
					instHsveShowTime = 0;
				}else{
					launchPlugin(adtype, adPosition);
					instHsveShowTime++;
				}
			}else{
				LogUtil.iT(TAG, "此位置不显示插屏广告");
			}
		}else if( adtype == 1){
			if(ADCacheDataUtil.checkShowBannerAdByPosition(mContext,adPosition,androidsad, money,isDependOnPay)){
				// Remembered so onStart and onStop can re-show or hide this banner; closeAA clears
				// it to -1.
				this.position = adPosition;
				sendBrocast(1, adPosition);
			}else{
				LogUtil.iT(TAG, "此位置不显示banner广告");
			}
		}
	}

	/**配置请求返回后重新读取广告配置*/
	@Override
	public void asynAction(JSONObject jsonobject,int result) {
		LogUtil.iT(TAG, "asynAction");
		// isEnableSignAd is only ever turned on here, never back off.
		if(CacheDataUtil.isEnableSignAd(mContext)){
			isEnableSignAd = true;
		}
		initConfigAndPlugin();
	}

	private void initConfigAndPlugin() {
		// A missing key leaves every field unchanged; a string that fails to parse sets androidsad
		// to null, which blocks showAdCheck until a later valid config.
		String adJson = SPUtil.getString(mContext, "ad_config", null);
		if (adJson != null) {
			JSONObject androidsadv2 = null;
			try {
				androidsadv2 = new JSONObject(adJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			androidsad = androidsadv2;
			if (androidsad == null) {
				LogUtil.iT(TAG, "androidsad is null ");
			} else if (androidsad.optInt("resultCode") != 0) {
				LogUtil.iT("resultCode", androidsad.optInt("resultCode"));
			} else if (androidsad.optJSONObject("config") == null) {
				LogUtil.iT("config", "平台参数错误");
			} else {
				// 等于0才需要展示广告
				isShowAD = true;
				JSONObject jsonVideoRate = androidsad.optJSONObject("rate");
				// "rate" may be missing even when "config" exists; videos is then null.
				JSONArray videos = jsonVideoRate == null ? null : jsonVideoRate.optJSONArray("video");
				//广告参数解析
				try {
					// isShowAD is already true here, so ads stay enabled even if a number fails to
					// parse and leaves thresholds at earlier values.
					parseBaseParam();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				// Runs after parsing, so a partial parse still passes whatever rewardNumber holds.
				CKPay.getInstance().setRewardNumber(rewardNumber);
				//广告视频切换比例 -- 暂时没用上
				ObjectTranslatorUtils.jsonArray2pojoList(videos,ADRateBean.class);
				// 初始化广告插件
				initPluginManager();
			}
		}else{
			LogUtil.iT(TAG, "AD_CONFIG 为空");
		}
	}

	/**远程服务连接成功，初始化插件*/
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		LogUtil.iT(TAG, "onServiceConnected 连接成功");
		// Either this callback or initConfigAndPlugin can finish setup; isPluginInit stops the
		// second one from repeating it.
		initPluginManager();
	}

	private void initPluginManager() {
		if(!isPluginInit){
			// If the service is not connected yet, isPluginInit stays false so a later
			// onServiceConnected retries.
			if (PluginManager.getInstance().isConnected()&& (isEnableSignAd||isShowAD)) {
				PluginUtil.getInstance().init(mContext);
					//显示浮标
				initFloatView();
				isPluginInit = true;
			} else {
				LogUtil.iT(TAG, "插件管理器未初始化或为配置显示广告");
			}
		}
	}

	private long getkeepThisTime() {
		// Whole minutes of this session, e.g. 150000 ms gives 2; a negative span from a clock set
		// back is clamped to 0.
		long time = (System.currentTimeMillis() - startTimeMillis)/(1000*60);
		if(time<0){
			time = 0;
		}
		return time;
	}

	private long getTotalTime() {
		// The stored total only holds finished sessions (added in onDestroy), so the live session
		// is added on top.
		return SPUtil.getLong(mContext, USERTOTALTIME, 0L)/(1000*60)+getkeepThisTime();
	}

	private void setTotalTime(long time) {
		long oldTotaltime = SPUtil.getLong(mContext, USERTOTALTIME, 0L);
		// Adds rather than overwrites, accumulating milliseconds across sessions.
		SPUtil.setLong(mContext, USERTOTALTIME, time+oldTotaltime);
	}
	
	private void initFloatView() {
		int videoHadShow = SPUtil.getInt(mContext, VIDEOSHOWTIMES, 0);
		Date date  = new Date();
		// One key per calendar day from Date's deprecated getters: getYear counts years since 1900
		// and getMonth is 0-based.
		String todayOfYear = date.getYear()+"_"+date.getMonth()+"_"+date.getDate();
		int videoHadShowToday = SPADVideoUtil.getInt(mContext, todayOfYear, 0);
		LogUtil.iT(TAG, "视频已经播放总次数："+videoHadShow+"当天次数："+videoHadShowToday);
		if(videoHadShow < videoShowMaxTime&&videoHadShowToday< videoShowMaxTimeOneDay){//如果显示总次数或当天显示次数还未达到，则启动浮标
			if(handler == null){
				LogUtil.iT(TAG, "handler 为空");
				// The no-argument Handler binds to the calling thread's Looper, so the float view
				// init runs on that thread.
				handler = new Handler();
			}
			// Delay in minutes is the larger of the play time still missing and keepOnceTime:
			// keepTotalTime 30, total 12 and keepOnceTime 5 give 18; a total of 40 gives 5.
			int performIndex = (int) Math.max(keepTotalTime - getTotalTime(), keepOnceTime);
			LogUtil.iT(TAG, performIndex+"分钟后显示广告浮标");
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					VAAImpl.getInstance().init(mContext, null, null, isShowFloatView,
							videoShowMaxTime,videoShowMaxTimeOneDay);
				}
			}, performIndex * 60 * 1000);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		LogUtil.iT(TAG, "onServiceDisconnected 连接失败");
	}

	public void launchPlugin(int adtype, int adPosition) {
		// Only the PluginManager connection is checked here, not isPluginInit.
		if (PluginManager.getInstance().isConnected()&& (isEnableSignAd||isShowAD)) {
			try {
				// A RemoteException from this lookup is caught below and the launch is skipped.
				PackageInfo info = PluginManager.getInstance()
						.getPackageInfo("com.ck.sdk.ad.plugn", 0);
				if (info != null) {
					Intent i = new Intent(Intent.ACTION_MAIN);
					i.addCategory(Intent.CATEGORY_LAUNCHER);
					i.setComponent(new ComponentName("com.ck.sdk.ad.plugn",
							"com.ck.testandroid.PluginMainActivity"));
					i.putExtra("channel", CKSDK.getInstance().getCurrChannel()+"");
					i.putExtra("appId", CKSDK.getInstance().getCKAppID()+"");
					i.putExtra("adtype", adtype);
					i.putExtra("adposition", adPosition);
					i.putExtra("packageName", mContext.getPackageName());
					i.putExtra("islandscape", CommonUtil.isLandscape(mContext));
					if(androidsad != null){
						// The whole config goes as a JSON string extra so the plugin can apply it
						// itself.
						i.putExtra("androidsad", androidsad.toString());
						LogUtil.iT(TAG, "发送给插件的androidsad值不为空");
					}
					mContext.startActivity(i);
					// closeAA refuses to broadcast until a startActivity call here has set this.
					haveLanchAdPlugin = true;
				} else {
					LogUtil.iT(TAG, "插件未安装，无法启动");
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			LogUtil.iT(TAG, "插件未初始化 或者 未配置showAd");
		}
	}

	/**
	 * 用于广告的关闭，向广告插件发送关闭广播<br>
	 */
	@Override
	public void closeAA(int adtype,int adPosition){
		// Parsed as (!isEnableSignAd && !isShowAD) || !haveLanchAdPlugin, so closing needs ads
		// enabled and at least one earlier plugin launch.
		if(!isEnableSignAd&&!isShowAD||!haveLanchAdPlugin){
			LogUtil.iT(TAG, "后台没有配置isShowAD");
			return;
		}
		// Clearing position stops onStart and onStop from re-showing or hiding a banner after it
		// was closed.
		position = -1;
		sendBrocast(2, adPosition);
	}
	
	/**
	 * 向广告插件发送广播
	 * @param type：1-显示，2-关闭
	 * @param adPosition：广告位置
	 */
	public void sendBrocast(int type,int adPosition){
		Intent intent = new Intent();
		intent.setAction("com.ck.sdk.ad.banner.action");
		intent.putExtra("type", type);//广播类型
		intent.putExtra("position", adPosition);// 广告位置
		intent.putExtra("isDependOnPay", isDependOnPay);
		// Only show broadcasts carry the config; money and isDependOnPay go with both types.
		if(type == 1){
			if(androidsad != null){
				intent.putExtra("androidsad", androidsad.toString());
			}
		}
		// Holds 100 until a saved jsonSdkResult has been parsed.
		intent.putExtra("money", money);
		LogUtil.iT(TAG, "发送广播");
		mContext.sendBroadcast(intent);
	}
	/**
	 * 广告的生命周期，主要用于展示广告和隐藏广告，需要告诉广告插件是onstart还是onstop
	 */
	public boolean isOnStop = false;
	
	private void setActivityCallBack() {
		
		CKSDK.getInstance().setActivityCallback(new ActivityCallbackAdapter() {
			
			@Override
			public void onStart() {
				isOnStop = false;
				// A banner at positions 6 to 9 is re-shown when the activity returns and hidden in
				// onStop; the -1 set by closeAA falls outside.
				if((isEnableSignAd||isShowAD)&&(position>=6&&position<=9)){
					sendBrocast(1, position);
				}
			}
			
			@Override
			public void onStop() {
				LogUtil.iT(TAG, "onStop");
				isOnStop = true;
				if((isEnableSignAd||isShowAD)&&(position>=6&&position<=9)){
					sendBrocast(2, position);
				}
			}
			
			@Override
			public void onDestroy() {
				LogUtil.iT(TAG, "onDestroy");
				
				// Adds this session's milliseconds to the stored total that getTotalTime reads on
				// later runs.
				setTotalTime(System.currentTimeMillis()-startTimeMillis);
				if(mBroadcastReceiver != null){
					// unregisterReceiver throws IllegalArgumentException for a receiver that is
					// not registered; any exception is ignored here.
					try {
						mContext.unregisterReceiver(mBroadcastReceiver);
					} catch (Exception e) {
					}
				}
			}
		});
	}

	private void initSDK() {
		// initSuc makes repeated calls do nothing.
		if(!initSuc){
			LogUtil.iT(TAG+" 广告初始化", "initSDK");
			GetCfgParamUtil.getInstance().addRqTypeAdd("ad");
			GetCfgParamUtil.getInstance().addRqTypeAdd("androidadv2");
			GetCfgParamUtil.getInstance().addRqTypeAdd("androidAdPlugin");
			startTimeMillis = System.currentTimeMillis();
			setActivityCallBack();
			
			// 监听插件管理器连接状态
			PluginManager.getInstance().addServiceConnection(this);
			//接收广播
			registerReceiver();
			initSuc = true;
		}
	}

	private void registerReceiver() {
		// Registered on the activity context and unregistered in onDestroy.
		mBroadcastReceiver = new MyBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.TestPlugin.r1");
		mContext.registerReceiver(mBroadcastReceiver, intentFilter);
	}

	private void parseBaseParam() {
		
		isDependOnPay = androidsad.optBoolean("isDependOnPay");
		
		String interstitialTimesChangeVideo = androidsad.optString("interstitialTimesChangeVideo");
		// Each value is "first;second". The second entry is used only for players who haven't paid
		// when isDependOnPay is set, and only if there are exactly two entries. An entry that is
		// not an integer throws NumberFormatException, which the JSONException catch below doesn't
		// handle; initConfigAndPlugin catches it and keeps the values parsed before it.
		String[] times = interstitialTimesChangeVideo.split(";");
		String maxMoneyStr = androidsad.optString("maxMoney");
		String[] maxMonyes = maxMoneyStr.split(";");
		String keepTotalTimeStr = androidsad.optString("keepTotalTime");
		String[] keepTotalTimes = keepTotalTimeStr.split(";");
		String keepOnceTimeStr = androidsad.optString("keepOnceTime");
		String[] keepOnceTimes = keepOnceTimeStr.split(";");
		String rewardNumberStr = androidsad.optString("rewardNumber");
		String[] rewardNumbers = rewardNumberStr.split(";");
		String isShowFloatViewStr = androidsad.optString("isShowFloatView");
		String[] isShowFloatViews = isShowFloatViewStr.split(";");
		String videoShowMaxTimeStr = androidsad.optString("videoShowMaxTime");
		String videoShowMaxTimeOneDayStr = androidsad.optString("videoShowMaxTimeOneDay");
		
		// Used when the keys are empty, so a parsed config without them yields 2 and 4 rather than
		// the field defaults 1000 and 20.
		String[] videoShowMaxTimeArray = {"2","2"};//默认累计最多显示两次视频广告
		String[] videoShowMaxTimeOneDays= {"4","4"};//默认每天最多显示4次广告
		if(!TextUtils.isEmpty(videoShowMaxTimeStr)){
			videoShowMaxTimeArray = videoShowMaxTimeStr.split(";");
		}
		if(!TextUtils.isEmpty(videoShowMaxTimeOneDayStr)){
			videoShowMaxTimeOneDays = videoShowMaxTimeOneDayStr.split(";");
		}
		String jsonSdkResult = SPUtil.getString(mContext, "jsonSdkResult", "");
		LogUtil.iT(TAG, "4网数据："+jsonSdkResult);
		// Empty means no payment info has been saved, so the first entry of every value is used.
		if(TextUtils.isEmpty(jsonSdkResult)){
			LogUtil.iT(TAG, "未读取到网络支付信息");
			instTime = Integer.parseInt(times[0]);
			maxMoney = Integer.parseInt(maxMonyes[0]);
			keepTotalTime = Integer.parseInt(keepTotalTimes[0]);
			keepOnceTime = Integer.parseInt(keepOnceTimes[0]);
			rewardNumber = Integer.parseInt(rewardNumbers[0]);
			isShowFloatView = Integer.parseInt(isShowFloatViews[0]);
			videoShowMaxTime = Integer.parseInt(videoShowMaxTimeArray[0]);
			videoShowMaxTimeOneDay = Integer.parseInt(videoShowMaxTimeOneDays[0]);
		}else{
			try {
				JSONObject jsonObject = new JSONObject(jsonSdkResult);
				// The default -1 means no money recorded and counts as unpaid below.
				money = jsonObject.optInt("money", -1);//=-1为还没收到值时，按付费点没有收过钱设置；money需要除以100
				if(isDependOnPay&&money<=0){
					// 依赖支付且未付费时，使用第二组配置值
					instTime = times.length==2?Integer.parseInt(times[1]):Integer.parseInt(times[0]);
					maxMoney = maxMonyes.length==2?Integer.parseInt(maxMonyes[1]):Integer.parseInt(maxMonyes[0]);
					keepTotalTime = keepTotalTimes.length==2?Integer.parseInt(keepTotalTimes[1]):Integer.parseInt(keepTotalTimes[0]);
					keepOnceTime = keepOnceTimes.length==2?Integer.parseInt(keepOnceTimes[1]):Integer.parseInt(keepOnceTimes[0]);
					rewardNumber = rewardNumbers.length==2?Integer.parseInt(rewardNumbers[1]):Integer.parseInt(rewardNumbers[0]);
					isShowFloatView = isShowFloatViews.length==2?Integer.parseInt(isShowFloatViews[1]):Integer.parseInt(isShowFloatViews[0]);
					videoShowMaxTime = videoShowMaxTimeArray.length==2?Integer.parseInt(videoShowMaxTimeArray[1]):Integer.parseInt(videoShowMaxTimeArray[0]);
					videoShowMaxTimeOneDay = videoShowMaxTimeOneDays.length==2?Integer.parseInt(videoShowMaxTimeOneDays[1]):Integer.parseInt(videoShowMaxTimeOneDays[0]);
				}else{
					instTime = Integer.parseInt(times[0]);
					maxMoney = Integer.parseInt(maxMonyes[0]);
					keepTotalTime = Integer.parseInt(keepTotalTimes[0]);
					keepOnceTime = Integer.parseInt(keepOnceTimes[0]);
					rewardNumber = Integer.parseInt(rewardNumbers[0]);
					isShowFloatView = Integer.parseInt(isShowFloatViews[0]);
					videoShowMaxTime = Integer.parseInt(videoShowMaxTimeArray[0]);
					videoShowMaxTimeOneDay = Integer.parseInt(videoShowMaxTimeOneDays[0]);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
