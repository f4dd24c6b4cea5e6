/*
 * Gathers the SDK's fixed codes and endpoint paths: pay-method codes as used by
 * PayResult.setPaySdkType, a game-mode flag, plugin-type codes and request path suffixes. All
 * members are static and hold no state.
 */
package com.ck.sdk;

/**
 * SDK常量
 */
public class Constants {

	/**
	 * 计费方式
	 */
	public final static int PAYTYPE_UNKNOWN = 100;// 未知
	/**
	 * Pay codes are distinct but declared out of numeric order, for example 126 before 121, so
	 * look them up by value rather than by position.
	 */
	public final static int PAYTYPE_EGAME = 101;// TG
	public final static int PAYTYPE_CTE = 102;// CTE
	public final static int PAYTYPE_MM = 103;// MM
	public final static int PAYTYPE_ANDGAME = 104;// 游戏基地
	public final static int PAYTYPE_UNIPAY = 105;// 联动优势
	public final static int PAYTYPE_BOSS = 106;// BOSS当乐
	public final static int PAYTYPE_ALIPAY = 122;// 支付宝
	public final static int PAYTYPE_WFT_PAY=125;//微信微付通
	public final static int PAYTYPE_CHANNEL = 141;// 渠道计费
	public final static int PAYTYPE_IAPPAY =126;// 爱贝支付
	public final static int PAYTYPE_WX =121;//微信支付
	public final static int PAYTYPE_MIDAS = 123;// 腾讯支付
	public final static int PAYTYPE_YINLIAN = 124;// 银联支付

	public final static int PAYTYPE_EASY_PAY = 127;  // 易手付

	/**
	 * 是否在线单机
	 */
	public final static int GAME_OFFLINE = 0;// 单机
	public final static int GAME_ONLINE = 1;// 网游

	/**
	 * Plugin codes 1 to 7 overlap the game-mode flags, since GAME_ONLINE is also 1, so a bare int
	 * does not say which group it comes from.
	 */
	public final static int PLUGIN_TYPE_USER = 1;//user
	public final static int PLUGIN_TYPE_PAY = 2;//pay
	public final static int PLUGIN_TYPE_PUSH = 3;//push
	public final static int PLUGIN_TYPE_SHARE = 4;//share
	public final static int PLUGIN_TYPE_UPDATE = 5;//update
	public final static int PLUGIN_TYPE_AD = 6;//ad
	public final static int PLUGIN_TYPE_STAT = 7;//stat

	/**
	 * 获取游戏事件接口后缀
	 */
	public static String getEventUlrSuffix() {
		return "/event";
	}

	/**
	 * 获取游戏登陆认证接口后缀
	 * 
	 * @return
	 */
	public static String getloginAuthSuffix() {
		return "/ck/online/app/login";

	}

	/**
	 * 获取计费参数接口后缀
	 * 
	 * @return
	 */
	public static String getPayParamSuffix() {
		return "/ck/online/app/pay";

	}

	public static String getPayParamSuffixBySdkName() {
		// Only this path ends with a slash, so text joined after it should not begin with one.
		return "/netpay/pay/";
	}

	/**
	 * 获取渠道支付方式接口后缀
	 * 
	 * @return
	 */
	public static String getPayWayUlrSuffix() {
		return "/ck/app/paymentway/payway";
	}

}
