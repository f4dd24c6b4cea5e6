package com.ck.sdk.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.ck.sdk.SDKParams;

/**
 * The SIM's carrier (by its MCC+MNC) and the billing the game uses with it.
 */
public class CarriersUtil {

	/**
	 * CMCC_ANDGAME or CMCC_MM (China Mobile: AndGame when the settings hold an ANDGAME_APPID),
	 * CUCC_WO (China Unicom), CTCC_EGAME (China Telecom), or "" for any other SIM or none.
	 */
	public static String getCarriersType(Context context, SDKParams sdkParams) {
		// The SIM's MCC and MNC joined, such as "46000"; any unmatched code, including an empty
		// one, gives "".
		String operator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
		if (operator == null) {
			return "";
		}
		if (operator.equals("46000") || operator.equals("46002") || operator.equals("46004") || operator.equals("46007") || operator.equals("46008")) {
			// Only the presence of ANDGAME_APPID matters, not its value; with no settings, China
			// Mobile gives CMCC_MM.
			return sdkParams != null && sdkParams.contains("ANDGAME_APPID") ? "CMCC_ANDGAME" : "CMCC_MM";
		}
		if (operator.equals("46001") || operator.equals("46006") || operator.equals("46009")) {
			return "CUCC_WO";
		}
		if (operator.equals("46003") || operator.equals("46005") || operator.equals("46011")) {
			return "CTCC_EGAME";
		}
		return "";
	}
}
