/*
 * Loads the goods catalogue from the ck_pay.xml asset into a map keyed by each good's productID
 * attribute, and looks entries up in that map. loadCKPayGoods walks the XML with a pull parser.
 * Inside every element named by the flag argument, it turns the attributes of each good start tag
 * into a key-value map. getGoodInfo then reads a single entry from the map that loadCKPayGoods
 * returned.
 */
package com.ck.sdk.utils.files;

import android.util.Log;
import android.util.Xml;

import com.ck.sdk.CKSDK;
import com.ck.sdk.SDKTools;
import com.ck.sdk.utils.LogUtil;

import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class XMLParserUtil  {
	/**
	 * Attribute name whose value becomes a good's key in the map built by loadCKPayGoods.
	 */
	public static String PRODUCTID = "productID";
	public static String PAYCODE = "payCode";
	public static String OPENPRICE = "openPrice";
	public static String APP_NAME = "appName";
	public static String PRODUCT_NAME = "productName";
	public static String AMOUNT = "amount";
	public static String DES = "des";


	/**
	 * Returns null both when productId is absent and when it was stored with a null value; goods
	 * itself must not be null.
	 */
	public static HashMap<String, String> getGoodInfo(HashMap<String, HashMap<String, String>> goods,String productId) {

		if(goods.containsKey(productId)) {
			return goods.get(productId);
		}else {
			return null;
		}
	}

	/**
	 * Example: with flag "pay" and <pay><good productID="p1" payCode="c1"/></pay>, the result is
	 * {p1={productID=p1, payCode=c1}}. Returns null when the asset could not be read, and on a
	 * parse error returns whatever was collected before the error.
	 */
	public static HashMap<String, HashMap<String, String>> loadCKPayGoods(String flag) {

		Log.e("CKSDK","Start loadCKPayGoods");

		String content = SDKTools.getAssetConfigs(CKSDK.getInstance().getContext(),"ck_pay.xml");
		HashMap<String, HashMap<String, String>> goodsMap = new HashMap<String, HashMap<String,String>>();
		if (content != null) {
			LogUtil.iT("ck_pay.xml>> length",content.length());
			XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
			try{
				parser.setInput(new StringReader(content));  //设置输入流
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT://文档开始事件,可以进行数据初始化处理
						break;
					case XmlPullParser.START_TAG: //标签开始事件
						// The inner loop consumes the whole flag section, so the outer loop
						// resumes after it; several flag sections merge into one map.
						if(flag.equals(parser.getName())) {
							parser.next();
							String name = parser.getName();
							// 读取 good 节点直到 flag 节点结束
							while(true){
								if("good".equals(name) && parser.getEventType() == XmlPullParser.START_TAG){

									int count = parser.getAttributeCount();
									HashMap<String, String> goodInfoMap = new HashMap<String, String>();

									// Stays null if the good has no productID attribute, so such a
									// good is stored under the null key.
									String productId = null;
									for(int i=0;i<count;i++) {
										String key = parser.getAttributeName(i);
										String value = parser.getAttributeValue(i);
										goodInfoMap.put(key, value);
										if(key.equals(PRODUCTID)){
											productId = value;
										}
									}

									// The first good with a given productID wins; later duplicates
									// are dropped.
									if(!goodsMap.containsKey(productId)) {
										goodsMap.put(productId, goodInfoMap);
									}
								}else if(flag.equals(name)){
									Log.i("CKSDK", "finish loadMMGoods");
									break;
								}

								parser.next();
								name = parser.getName();
							}
						}
						break;
					case XmlPullParser.END_TAG://标签结束事件
						break;
					}
					eventType = parser.next(); //进入下一个元素并触发相应事件
				}
				Log.i("CKSDK", "load ck_pay.xml success");
			}catch(Exception e){
				Log.e("test", "parse ck_pay.xml erro please check ck_pay.xml encoding or content");
				e.printStackTrace();
			}
			return goodsMap;
		}else {
			Log.e("CKSDK", "fail to load ck_pay.xml");
			return null;
		}
	}
	
}
