/*
 * Builds a CellInfo from the telephony service. The operator code supplies the country and network
 * codes. The current cell location fills either GSM area and cell IDs or CDMA base station, system
 * and network IDs, and sets the signal type to match.
 */
package com.ck.sdk.utils;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.ck.sdk.bean.CellInfo;

public class CellLocationUtil {
	
	
	/**
	 * 获取基站信息
	 * @param mContext
	 * @return
	 */
	public static CellInfo getCellInfo(Context mContext) {  
		CellInfo cellInfo;
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(
				Context.TELEPHONY_SERVICE);
		// Without a telephony service the returned CellInfo has no fields set.
		if(tm==null) {
			cellInfo = new CellInfo();
			return cellInfo;
		}
		String operator = tm.getNetworkOperator();
		LogUtil.iT("CellLocationUtil operator", operator);
		cellInfo = new CellInfo();
		// The operator string is country code then network code: for "31026", substring(0,3) gives
		// "310" and substring(3,5) gives "26". Only two network digits are kept, and shorter
		// strings give empty codes.
		if (!TextUtils.isEmpty(operator)
				&& (!"null".equals(operator)) && operator.length()>=5) {
			cellInfo.setMobileCountryCode(operator.substring(0, 3));
			cellInfo.setMobileNetworkCode(operator.substring(3, 5));
		}else{
			cellInfo.setMobileCountryCode("");
			cellInfo.setMobileNetworkCode("");
		}
		if(tm!=null) {
			CellLocation cellLocation = tm.getCellLocation();
			// A null location, or one of neither type, leaves the location fields and signal type
			// unset.
			if(cellLocation!=null) {
				//基站类型  
				if (cellLocation instanceof GsmCellLocation ) { 
					GsmCellLocation gsm = (GsmCellLocation) cellLocation;
					int lac = gsm.getLac();
					cellInfo.setLocationAreaCode(String.valueOf(lac)); //区域码
					int cid = gsm.getCid();
					cellInfo.setCellId(String.valueOf(cid)); //基站ID
					cellInfo.setSignalType("gsm");
				} else if (cellLocation instanceof CdmaCellLocation){
					CdmaCellLocation cdma = (CdmaCellLocation) cellLocation;
					int bid = cdma.getBaseStationId();
					cellInfo.setBid(String.valueOf(bid)); //电信基站标识
					int sid = cdma.getSystemId();
					cellInfo.setSid(String.valueOf(sid)); //系统标识
					int nid = cdma.getNetworkId();
					cellInfo.setNid(String.valueOf(nid)); //网络标识
					cellInfo.setSignalType("cdma");
				}
			}
		}
		return cellInfo;
	}
}
