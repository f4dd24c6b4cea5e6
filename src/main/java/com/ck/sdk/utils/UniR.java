/*
 * Resolves resource IDs by type and name at runtime through Resources.getIdentifier in the app's
 * own package, using the context held by CKSDK; each public getter only fixes the resource type
 * and passes the name to one private lookup.
 */
package com.ck.sdk.utils;

import android.content.Context;
import android.util.Log;

import com.ck.sdk.CKSDK;

public class UniR {
	private static final String COLOR = "color";
	private static final String DIMEN = "dimen";
	private static final String DRAWABLE = "drawable";
	private static final String ID = "id";
	private static final String LAYOUT = "layout";
	private static final String RAW = "raw";
	private static final String STRING = "string";
	private static final String STYLE = "style";

	public static int getColorId(String name) {
		return getResourcesIdByName(COLOR, name);
	}

	public static int getDimenId(String name) {
		return getResourcesIdByName(DIMEN, name);
	}

	public static int getDrawableId(String name) {
		return getResourcesIdByName(DRAWABLE, name);
	}

	public static int getLayoutId(String name) {
		return getResourcesIdByName(LAYOUT, name);
	}

	public static int getRawId(String name) {
		return getResourcesIdByName(RAW, name);
	}

	private static int getResourcesIdByName(String type, String name) {
		int id = 0;
		// The lookup depends on CKSDK having a context to supply; that context also provides the
		// package name searched.
		Context context = CKSDK.getInstance().getContext();
		id = context.getResources().getIdentifier(name, type,
				context.getPackageName());
		// getIdentifier returns 0 when nothing matches, so the type and name are logged under the
		// "SDK" tag and 0 is still returned to the caller.
		if (id == 0) {
		    Log.e("SDK", "找不到" + type + "." + name);
		}
		return id;
	}

	public static int getStringId(String name) {
		return getResourcesIdByName(STRING, name);
	}

	public static int getStyleId(String name) {
		return getResourcesIdByName(STYLE, name);
	}

	public static int getViewID(String name) {
		return getResourcesIdByName(ID, name);
	}

}
