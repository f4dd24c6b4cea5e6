/*
 * Resolves the library's resource ids, then loads the maximum image width and height from integer
 * resources into static fields, using 1024 for any value that is missing or not positive.
 */
package com.lanvotec.foundation;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.lanvotec.foundation.resource.ResourceIds;
import com.lanvotec.foundation.resource.ResourceIds.IntegerIds;

public class Foundation {

	public static int maxImageWidth, maxImageHeight;

	public final static void init(Context context) {
		// Runs first because loadIntegers looks values up through the IntegerIds set here.
		ResourceIds.loadResourceIds(context);

		loadIntegers(context);
	}

	private static void loadIntegers(Context context) {
		try {
			Resources rs = context.getResources();
			maxImageWidth = rs.getInteger(IntegerIds.maxImageWidth);
			maxImageHeight = rs.getInteger(IntegerIds.maxImageHeight);
		} catch (Exception e) {
			Log.e("KTFoundation", "", e);
		}

		if(maxImageWidth <= 0){
			maxImageWidth = 1024;
		}
		if(maxImageHeight <= 0){
			maxImageHeight = 1024;
		}
	}
}
