/*
 * Records analytics events in the local SQLite store. Each public entry point builds a CkEventBean
 * with session id, per-session index and a millisecond timestamp. It also builds a JSON payload of
 * device, channel, network and cell details from setBaseEventData, adds its event-specific keys,
 * and stores the payload text through CkEventDaoDbImpl. Init, level, equipment and sale-popup
 * events pass through gameDataCustomAddEvent, which adds play duration and the coin, diamond and
 * stamina values that the game's GameMsgListener reports; payment, exit and status events skip it.
 * Every builder draws from the shared CKApplication.sid_index counter. A JSONException is printed,
 * not thrown; some builders still store the partial payload and others drop the event.
 */
package com.ck.sdk.database;

import android.content.Context;
import android.provider.Settings;

import com.ck.sdk.CKApplication;
import com.ck.sdk.CKSDK;
import com.ck.sdk.bean.CellInfo;
import com.ck.sdk.bean.CkEventBean;
import com.ck.sdk.bean.GameMsg;
import com.ck.sdk.interfaces.GameMsgListener;
import com.ck.sdk.plugin.CKUser;
import com.ck.sdk.utils.CellLocationUtil;
import com.ck.sdk.utils.DeviceUtil;
import com.ck.sdk.utils.LogUtil;
import com.ck.sdk.utils.files.SPUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 代码说明：CkEvent事件统计
 *
 */
public class CkEventTool {
    private static final String TAG = "CkEventTool";
    /**
     * The key strings below are the JSON field names written into every stored payload, so
     * renaming one renames that field in all records stored afterwards.
     */
    private static String TYPE = "type";    //事件类型
    private static String EVENT_SID = "sid";   // 会话id
    private static String EVENT_SID_INDEX = "sid_index";   // 会话内序号
    private static String EVENT_IMEI = "imei";
    private static String EVENT_CKAPP_ID = "ckappid";     // ckappid
    private static String EVENT_CHANNEL_ID = "channelid";   // 渠道号
    private static String EVENT_IMSI = "imsi";
    private static String EVENT_OCCUR_TIME = "occur_time";   // 产生时间
    private static String EVENT_NET_TYPE = "net_type";   // 网络类型


    private static String EVENT_ACCID = "accid";   // sim卡序列号
    private static String EVENT_ANDROID_ID = "android_id";  // android_id字段

    private static String EVENT_MM_APP_ID = "mm_app_id";
    private static String EVENT_PAY_SDK = "pay_sdk";
    private static String EVENT_PAY_CODE = "pay_code";
    private static String EVENT_PAY_NUMBER = "pay_number";
    private static String EVENT_PAY_ERRCODE = "pay_err_code";
    private static String EVENT_PAY_ERRMSG = "pay_err_msg";

    private static String EVENT_VERSION_NAME = "version_name";  // 版本名
    private static String EVENT_PHONE_MODEL = "phone_model";  // 手机型号
    private static String EVENT_OS_VERSION = "os_version";  // android 系统版本号
    private static String EVENT_OS_VERSION_NAME = "os_version_name";    //安卓版本名称
    private static String EVENT_LANG = "lang";    //语言
    private static String EVENT_SIGN_MD5 = "sign_md5";    //签名md5

    private static String EVENT_LEVEL_ID = "level_id";   // 关卡 id
    private static String EVENT_LEVEL_SUCCESS = "level_success";// 关卡是否完成
    private static String EVENT_LEVEL_TIME = "level_time";// 关卡完成所用时间
    private static String EVENT_EQUIPMENT_ID = "equipment_id";// 装备 id
    private static String EVENT_EQUIPMENT_GET_TYPE = "equipment_get_type";// 游戏中获取装备的方式
    private static String EVENT_EQUIPMENT_REMAIN_QTY = "equipment_remain_qty";    //道具剩余数量

    private static String EVENT_COIN = "coin";    //金币
    private static String EVENT_DIAMOND = "diamond";    //钻石
    private static String EVENT_VIT = "vit";    //体力
    private static String EVENT_EXIST_DURATION = "exist_duration";   //角色存活时间

    private static String EVENT_VIEW_STATE = "view_state";    //视图状态
    private static String EVENT_CODE = "code";    //代码码
    private static String EVENT_MESSAGE = "message";    //消息


    /**
     * 设置初始化
     */
    public static void setInit() {
        // The bean is built before the payload, so the bean takes sid_index n and the payload's
        // sid_index field takes n+1 from the same counter.
        CkEventBean ckEventBean = getBaseEventBean();
        JSONObject jsonObject = setBaseEventData();
        try {
            jsonObject.put(TYPE, EventType.TYPE_INIT);
            // The carrier suffix from CKSDK is mapped to a fixed code string stored under pay_sdk.
            // equals is called on the literal, so a null suffix falls through to "100" like any
            // unrecognised value.
            String carriers = CKSDK.getInstance().getCarriersSubfix();
            String statisticsSdk;
            if("CMCC_ANDGAME".equals(carriers)){    //移动
                statisticsSdk = "104";
            }else if("CMCC_MM".equals(carriers)){
                statisticsSdk = "103";
            }else if("CTCC_EGAME".equals(carriers)){
                statisticsSdk = "101";
            }else if("CUCC_WO".equals(carriers)){   //联通
                statisticsSdk = "105";
            }else{
                statisticsSdk = "100";
            }
            jsonObject.put(EVENT_PAY_SDK, statisticsSdk);
            // The init record goes through gameDataCustomAddEvent, so it also carries play
            // duration and game resources; if any put above throws, nothing is stored.
            gameDataCustomAddEvent(ckEventBean, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置退出
     */
    public static void setExit(int exitType) {
        // Exit records carry exit_type and skip gameDataCustomAddEvent, so they hold no duration,
        // coin, diamond or stamina values.
        CkEventBean ckEventBean = getBaseEventBean();
        JSONObject jsonObject = setBaseEventData();
        try {
            jsonObject.put("exit_type", exitType);
            // "type" is the same key as TYPE.
            jsonObject.put("type", EventType.TYPE_EXIT);
            addEvent(ckEventBean, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 计费基本接口
     *
     * @param type      事件类型
     * @param paySdk    计费SDK
     * @param payCode   计费码
     * @param payNumber 计费数量
     */
    private static void pay(int type, String paySdk, long payCode, int payNumber) {
        // Shared by setPayStart and setPaySuccess; the type argument decides which one the record
        // counts as, e.g. setPaySuccess passes TYPE_PAY_SUCCESS (4). The record is stored without
        // game resource data.
        CkEventBean ckEventBean = getBaseEventBean();
        JSONObject jsonObject = setBaseEventData();
        try {
            jsonObject.put(TYPE, type);
            jsonObject.put(EVENT_PAY_SDK, paySdk);
            jsonObject.put(EVENT_PAY_CODE, payCode);
            jsonObject.put(EVENT_PAY_NUMBER, payNumber);
            addEvent(ckEventBean, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 开始计费
     */
    public static void setPayStart(String paySdk, long payCode, int payNumber) {
        pay(EventType.TYPE_PAY_START, paySdk, payCode, payNumber);
    }

    /**
     * 计费成功
     */
    public static void setPaySuccess(String paySdk, long payCode, int payNumber) {
        pay(EventType.TYPE_PAY_SUCCESS, paySdk, payCode, payNumber);
    }

    /**
     * 计费失败
     *
     * @param paySdk 计费SDK
     * @param errMsg 失败原因
     */
    public static void setPayFail(String paySdk, String errCode, String errMsg) {
        CkEventBean ckEventBean = getBaseEventBean();
        JSONObject jsonObject = setBaseEventData();
        try {
            jsonObject.put(TYPE, EventType.TYPE_PAY_FAIL);
            jsonObject.put(EVENT_PAY_SDK, paySdk);
            jsonObject.put(EVENT_PAY_ERRCODE, errCode);
            // Messages of 200 characters or more are cut to their first 200, e.g. a 250-character
            // reason keeps characters 0 to 199; shorter messages and null pass through unchanged.
            if (errMsg != null && errMsg.length() >= 200) {
                errMsg = errMsg.substring(0, 200);
            }
            // On Android, org.json removes the mapping when put is given null, so a null errMsg
            // leaves pay_err_msg out of the payload.
            jsonObject.put(EVENT_PAY_ERRMSG, errMsg);
            addEvent(ckEventBean, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 计费基本接口
     *
     * @param paySdk 计费SDK
     * @param type   事件类型
     */
    public static void setEvent(String paySdk, int type) {
        // A generic event with only a type and pay_sdk on top of the base fields, stored without
        // game resource data. The caller picks the type, for example one of the public EventType
        // codes from 20 up.
        CkEventBean ckEventBean = getBaseEventBean();
        JSONObject jsonObject = setBaseEventData();
        try {
            jsonObject.put(TYPE, type);
            jsonObject.put(EVENT_PAY_SDK, paySdk);
            addEvent(ckEventBean, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 使用指定context记录事件
     *
     * @param paySdk 计费SDK
     * @param type   事件类型
     */
    public static void setEvent(String paySdk, int type, Context context) {
        // Builds its payload inline, using the given context for device lookups and for the DAO
        // instead of CKSDK's context. Unlike setBaseEventData, the payload has no android_id or
        // cell fields, and no game resource data is added.
        CkEventBean ckEventBean = getBaseEventBean();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(EVENT_SID, CKApplication.sessionId);
            // This call takes its own sid_index value, one after the bean's.
            jsonObject.put(EVENT_SID_INDEX, CKApplication.sid_index.getAndIncrement());
            jsonObject.put(EVENT_IMEI, DeviceUtil.getIMEI(context));
            jsonObject.put(EVENT_ACCID, DeviceUtil.getSIM(context));
            jsonObject.put(EVENT_CKAPP_ID, CKSDK.getInstance().getCKAppID());
            jsonObject.put(EVENT_MM_APP_ID, CKSDK.getInstance().getMmAppID());
            jsonObject.put(EVENT_CHANNEL_ID, CKSDK.getInstance().getCurrChannel());
            jsonObject.put(EVENT_IMSI, DeviceUtil.getIMSI(context));
            jsonObject.put(EVENT_OCCUR_TIME, System.currentTimeMillis());  // 为毫秒
            jsonObject.put(EVENT_NET_TYPE, DeviceUtil.getNetType(context));    // 获取网络类型

            jsonObject.put(EVENT_VERSION_NAME, DeviceUtil.getVersionName(context));
            jsonObject.put(EVENT_PHONE_MODEL, DeviceUtil.getMobileModel());
            jsonObject.put(EVENT_OS_VERSION, DeviceUtil.getMobileOSLevel());
            jsonObject.put(EVENT_OS_VERSION_NAME, DeviceUtil.getMobileOS());
            jsonObject.put(EVENT_LANG, DeviceUtil.getlanCountry(context));
            // The signature digest is upper-cased when present. A null digest stays null, and put
            // then leaves sign_md5 out.
            String signMd5 = DeviceUtil.getSignMd5(context);
            if (signMd5 != null) {
                signMd5 = signMd5.toUpperCase();
            }
            jsonObject.put(EVENT_SIGN_MD5, signMd5);
            jsonObject.put(TYPE, type);
            jsonObject.put(EVENT_PAY_SDK, paySdk);
            // The record is stored through the DAO for the given context, not through addEvent,
            // which always uses CKSDK's context.
            ckEventBean.event_data = jsonObject.toString();
            CkEventDaoDbImpl.getInstance(context).addCkEvent(ckEventBean);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置基本信息
     */
    private static JSONObject setBaseEventData() {
        // Each call takes a fresh sid_index and reads the clock again, so the payload's occur_time
        // can be a few milliseconds later than the bean's.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(EVENT_SID, CKApplication.sessionId);
            jsonObject.put(EVENT_SID_INDEX, CKApplication.sid_index.getAndIncrement());
            jsonObject.put(EVENT_IMEI, DeviceUtil.getIMEI(CKSDK.getInstance().getContext()));
            jsonObject.put(EVENT_ACCID, DeviceUtil.getSIM(CKSDK.getInstance().getContext()));
            // The Settings.Secure ANDROID_ID value is read through the SDK context's content
            // resolver.
            jsonObject.put(EVENT_ANDROID_ID, Settings.Secure.getString(CKSDK.getInstance().getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
            jsonObject.put(EVENT_CKAPP_ID, CKSDK.getInstance().getCKAppID());
            jsonObject.put(EVENT_MM_APP_ID, CKSDK.getInstance().getMmAppID());
            jsonObject.put(EVENT_CHANNEL_ID, CKSDK.getInstance().getCurrChannel());
            jsonObject.put(EVENT_IMSI, DeviceUtil.getIMSI(CKSDK.getInstance().getContext()));
            jsonObject.put(EVENT_OCCUR_TIME, System.currentTimeMillis());  // 为毫秒
            jsonObject.put(EVENT_NET_TYPE, DeviceUtil.getNetType(CKSDK.getInstance().getContext()));    // 获取网络类型

            jsonObject.put(EVENT_VERSION_NAME, DeviceUtil.getVersionName(CKSDK.getInstance().getContext()));
            jsonObject.put(EVENT_PHONE_MODEL, DeviceUtil.getMobileModel());
            jsonObject.put(EVENT_OS_VERSION, DeviceUtil.getMobileOSLevel());
            jsonObject.put(EVENT_OS_VERSION_NAME, DeviceUtil.getMobileOS());
            jsonObject.put(EVENT_LANG, DeviceUtil.getlanCountry(CKSDK.getInstance().getContext()));
            String signMd5 = DeviceUtil.getSignMd5(CKSDK.getInstance().getContext());
            if (signMd5 != null) {
                signMd5 = signMd5.toUpperCase();
            }
            jsonObject.put(EVENT_SIGN_MD5, signMd5);

            // Cell identity fields are copied one by one from the CellInfo that CellLocationUtil
            // returns for the SDK context.
            CellInfo cellInfo = CellLocationUtil.getCellInfo(CKSDK.getInstance().getContext());
            jsonObject.put("mcc", cellInfo.getMobileCountryCode());
            jsonObject.put("mnc", cellInfo.getMobileNetworkCode());
            jsonObject.put("lac", cellInfo.getLocationAreaCode());
            jsonObject.put("ci", cellInfo.getCellId());
            jsonObject.put("sidx", cellInfo.getSid());
            jsonObject.put("nid", cellInfo.getNid());
            jsonObject.put("bid", cellInfo.getBid());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * 添加一条事件记录
     *
     * @param ckEventBean    事件对象
     * @param jsonObjectData 事件数据
     */
    private static void addEvent(CkEventBean ckEventBean, JSONObject jsonObjectData) {
        // The whole payload is serialised into the bean's event_data column text; the bean's own
        // sid, sid_index and occur_time are stored alongside it.
        ckEventBean.event_data = jsonObjectData.toString();
        CkEventDaoDbImpl.getInstance(CKSDK.getInstance().getContext()).addCkEvent(ckEventBean);
    }

    /**
     * 开始关卡
     */
    public static void setStatrLevel(String levelId) {
        // setBaseEventData runs here before setLevel creates the bean, so the payload takes
        // sid_index n and the bean n+1, the reverse of most builders.
        setLevel(setBaseEventData(), EventType.TYPE_START_LEVEL, levelId);
    }

    /**
     * 完成/退出关卡
     */
    public static void exitLevel(String levelId, boolean success, long levelTime) {
        JSONObject jsonObject = setBaseEventData();
        try {
            // level_time is stored as given, in whatever unit the caller measures it.
            jsonObject.put(EVENT_LEVEL_SUCCESS, success);   // 完成关卡
            jsonObject.put(EVENT_LEVEL_TIME, levelTime);   //关卡完成所用时间
            setLevel(jsonObject, EventType.TYPE_FINISH_LEVEL, levelId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取方式和类型
     *
     * @param equipmentId 装备id
     * @param type        获取类型
     * @param viewState   视图状态
     */
    public static void getEquipment(String equipmentId, int type, int viewState) {
        CkEventBean ckEventBean = getBaseEventBean();
        JSONObject jsonObject = setBaseEventData();
        try {
            jsonObject.put(TYPE, EventType.TYPE_GET_EQUIMENT);
            jsonObject.put(EVENT_EQUIPMENT_ID, equipmentId);
            // The method's type argument is the acquisition method and goes under
            // equipment_get_type; the event type itself is the fixed TYPE_GET_EQUIMENT.
            jsonObject.put(EVENT_EQUIPMENT_GET_TYPE, type);
            jsonObject.put(EVENT_VIEW_STATE, viewState);
            gameDataCustomAddEvent(ckEventBean, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 消耗装备
     *
     * @param equipmentId 装备id
     * @param remainQty   剩余数量
     * @param viewState   视图状态
     * @param levelId     关卡ID
     */
    public static void consumeEquipment(String equipmentId, int remainQty, int viewState, String levelId) {
        CkEventBean ckEventBean = getBaseEventBean();
        JSONObject jsonObject = setBaseEventData();
        try {
            jsonObject.put(TYPE, EventType.TYPE_ONCONSUME);
            jsonObject.put(EVENT_EQUIPMENT_ID, equipmentId);
            jsonObject.put(EVENT_EQUIPMENT_REMAIN_QTY, remainQty);
            jsonObject.put(EVENT_VIEW_STATE, viewState);
            // level_id is written when the view is the settlement page or a level id is given.
            // With viewState 2 and a null levelId, put receives null, so the key is still absent.
            if (viewState == ViewState.STATE_SETTLEMENT || levelId != null) {
                jsonObject.put(EVENT_LEVEL_ID, levelId);
            }
            gameDataCustomAddEvent(ckEventBean, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 弹道具出售页
     *
     * @param equipmentId 装备id
     * @param viewState   视图状态
     * @param levelId     关卡ID
     */
    public static void popupSale(String equipmentId, int viewState, String levelId) {
        CkEventBean ckEventBean = getBaseEventBean();
        JSONObject jsonObject = setBaseEventData();
        try {
            jsonObject.put(TYPE, EventType.TYPE_POPUPSALE);
            jsonObject.put(EVENT_EQUIPMENT_ID, equipmentId);
            jsonObject.put(EVENT_VIEW_STATE, viewState);
            // Same level_id rule as consumeEquipment: settlement view or a non-null level id.
            if (viewState == ViewState.STATE_SETTLEMENT || levelId != null) {
                jsonObject.put(EVENT_LEVEL_ID, levelId);
            }
            gameDataCustomAddEvent(ckEventBean, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 行为数据 可添加多个数据
     *
     * @param jsonObject 事件数据
     * @param type       事件类型
     * @param levelId    关卡ID
     */
    private static void setLevel(JSONObject jsonObject, int type, String levelId) {
        // The bean is created only after the caller has already built the payload, so it carries
        // the later sid_index and timestamp.
        CkEventBean ckEventBean = getBaseEventBean();
        try {
            jsonObject.put(TYPE, type);
            jsonObject.put(EVENT_LEVEL_ID, levelId);
            gameDataCustomAddEvent(ckEventBean, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取基础事件对象
     */
    private static CkEventBean getBaseEventBean() {
        // Each bean consumes one sid_index value; occur_time is wall-clock milliseconds at
        // creation.
        CkEventBean ckEventBean = new CkEventBean();
        ckEventBean.sid = CKApplication.sessionId;
        ckEventBean.sid_index = CKApplication.sid_index.getAndIncrement();
        ckEventBean.occur_time = System.currentTimeMillis();   // 为毫秒
        return ckEventBean;
    }

    /**
     * 游戏行为添加资源、生命、角色存活时间
     *
     * @param ckEventBean 事件对象
     * @param jsonObject  事件数据
     */
    private static void gameDataCustomAddEvent(CkEventBean ckEventBean, JSONObject jsonObject) {
        // The stored first-start time defaults to -1, so exist_duration is added only once a
        // positive value is saved. Example: a first start of 1,000,000 and a current time of
        // 4,600,000 gives 3,600,000 ms.
        long userFirstStartTime = SPUtil.getLong(CKSDK.getInstance().getContext(), "userFirstStartTime", -1);   //获取用户第一次启动时间
        try {
            if (userFirstStartTime > 0)             //大于0
                jsonObject.put(EVENT_EXIST_DURATION, System.currentTimeMillis() - userFirstStartTime);     //当前时间 - 第一次启动时间 = 角色存活时间
            // The game supplies resources through a listener registered on CKUser. Without a
            // listener, or when it returns null, only a log line is written and the three resource
            // keys are left out.
            GameMsgListener msgListener = CKUser.getInstance().getGameMsgListener();
            if (msgListener != null) {
                GameMsg gameMsg = msgListener.returnGameMsgToCk();
                if (gameMsg != null) {
                    LogUtil.iT(TAG, gameMsg.toString());
                    jsonObject.put(EVENT_COIN, gameMsg.getCoinNum());
                    jsonObject.put(EVENT_DIAMOND, gameMsg.getDiamondNum());
                    jsonObject.put(EVENT_VIT, gameMsg.getVIT());
                } else {
                    LogUtil.iT(TAG, "资源接口gameMsg 方法返回为空");
                }
            } else {
                LogUtil.iT(TAG, "资源接口gMsgListener对象 为空");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Outside the try, so the event is stored even if one of the puts above threw.
        addEvent(ckEventBean, jsonObject);
    }

    /**
     * 设置计费获取失败事件
     *
     * @param returnFlag      返回失败码
     * @param returnFlagError 失败信息
     */
    public static void setOrderGetFailedEvent(int returnFlag, String returnFlagError) {
        // The order-fetch and SMS helpers below all route through the private setEvent overload,
        // storing a status code and message under code and message.
        setEvent(EventType.TYPE_ORDER_GET_FAILED, returnFlag, returnFlagError);
    }

    /**
     * 设置短信获取失败事件
     *
     * @param requestCode 状态码
     * @param returnError 失败信息
     */
    public static void setSmsGetFailedEvent(int requestCode, String returnError) {
        setEvent(EventType.TYPE_SMS_GET_FAILED, requestCode, returnError);
    }

    /**
     * 设置短信发送失败事件
     *
     * @param requestCode 状态码
     * @param returnError 失败信息
     */
    public static void setSmsSendFailedEvent(int requestCode, String returnError) {
        setEvent(EventType.TYPE_SMS_SEND_FAILED, requestCode, returnError);
    }

    /**
     * 设置短信发送成功事件
     *
     * @param requestCode 状态码
     * @param returnError 失败信息
     */
    public static void setSmsSendSuccessEvent(int requestCode, String returnError) {
        setEvent(EventType.TYPE_SMS_SEND_SUCCESS, requestCode, returnError);
    }

    /**
     * 设置事件
     *
     * @param type         事件类型
     * @param code         状态码
     * @param errorMessage 消息
     */
    private static void setEvent(int type, int code, String errorMessage) {
        // No game resource data is added. The store happens after the try, so a failed put still
        // saves the partial payload.
        CkEventBean ckEventBean = getBaseEventBean();
        JSONObject jsonObject = setBaseEventData();
        try {
            jsonObject.put(TYPE, type);
            jsonObject.put(EVENT_CODE, code);
            jsonObject.put(EVENT_MESSAGE, errorMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        addEvent(ckEventBean, jsonObject);
    }

    /**
     * Stores just a type over the base fields, typically one of the public EventType codes; the
     * record is saved even if the put fails.
     */
    public static void setEvent(int type) {
        CkEventBean ckEventBean = getBaseEventBean();
        JSONObject jsonObject = setBaseEventData();
        try {
            jsonObject.put(TYPE, type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        addEvent(ckEventBean, jsonObject);
    }


    /**
     * Event type codes written to the payload's type field. Codes 1 to 14 are package-private and
     * each is used by a builder in this class; codes from 20 up are public so code outside the
     * package can pass them to setEvent. They are compile-time constants, so they are read as
     * EventType.X without an instance of this inner class.
     */
    public class EventType {

        /**
         * 事件类型
         */
        //初始化事件
        final static int TYPE_INIT = 1;
        //退出事件
        final static int TYPE_EXIT = 2;
        //开始计费
        final static int TYPE_PAY_START = 3;
        //计费成功
        final static int TYPE_PAY_SUCCESS = 4;
        //计费失败
        final static int TYPE_PAY_FAIL = 5;
        //开始关卡
        final static int TYPE_START_LEVEL = 6;
        //完成关卡
        final static int TYPE_FINISH_LEVEL = 7;
        //获取装备
        final static int TYPE_GET_EQUIMENT = 8;
        //消耗装备
        final static int TYPE_ONCONSUME = 9;
        //弹出道具出售页事件
        final static int TYPE_POPUPSALE = 10;
        //计费获取失败
        final static int TYPE_ORDER_GET_FAILED = 11;
        //短信请求失败
        final static int TYPE_SMS_GET_FAILED = 12;
        //短信发送失败
        final static int TYPE_SMS_SEND_FAILED = 13;
        //短信发送成功
        final static int TYPE_SMS_SEND_SUCCESS = 14;


        /**
         * 接入接口端事件
         */
        //上传cap接入端
        public static final int TYPE_ANDGAME_CAPTCHA_UPLOAD = 20;
        //上传cap接入端失败
        public static final int TYPE_ANDGAME_CAPTCHA_UPLOAD_FAILED = 21;
        //获取cap接入端失败，超时失败
        public static final int TYPE_ANDGAME_CAPTCHA_TIMEOUT_FAILED = 22;
        //获取cap接入端失败
        public static final int TYPE_ANDGAME_CAPTCHA_FAILED = 23;
        //获取cap接入端成功
        public static final int TYPE_ANDGAME_CAPTCHA_SUCCESS = 24;
        //校验比对失败
        public static final int TYPE_ANDGAME_CAPTCHA_MATCH_FAILED = 25;
        //校验比对成功
        public static final int TYPE_ANDGAME_CAPTCHA_MATCH_SUCCESS = 26;

        /**
         * 计费端
         */
        public static final int TYPE_START_ONCEPAY = 30;           //拉起计费界面
        public static final int TYPE_ANDGAME_PAY_VIEW_CAPTCHA = 31;           //显示cap输入界面
        public static final int TYPE_PAY_VIEW_COMMON = 32;           //显示普通支付
        public static final int TYPE_ANDGAME_PAY_VIEW_SMS_CODE = 33;           //显示sms输入界面
        public static final int TYPE_ANDGAME_PAY_VIEW_PASSWORD = 34;        //显示密码输入界面
        public static final int TYPE_PAY_VIEW_UNKNOW = 35;        //未知界面
        /**
         * Recorded once per billing attempt, whatever its outcome.
         */
        public static final int TYPE_PAY_ONCE_COMPLETE = 36;        //一次计费完成，无论成功与失败。


    }

    /**
     * View codes stored under view_state; STATE_SETTLEMENT also makes consumeEquipment and
     * popupSale write level_id.
     */
    public class ViewState {
        /**
         * 状态
         */
        //未知界面
        public final static int STATE_UNKNOW = -1;

        //关卡界面
        public final static int STATE_LEVEL = 1;

        //结算页面
        public final static int STATE_SETTLEMENT = 2;

        //主页面
        public final static int STATE_MAINVIEW = 3;

        //游戏商店
        public final static int STATE_STORE = 4;
    }

}
