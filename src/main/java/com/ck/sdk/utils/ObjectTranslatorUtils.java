package com.ck.sdk.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON to plain objects.
 */
public class ObjectTranslatorUtils {
	private static final String TAG = "ObjectTranslatorUtils";

	/**
	 * One object of the class per JSON object of the array, each field set from the key of its
	 * name; a null array gives an empty list.
	 */
	public static <T> List<T> jsonArray2pojoList(JSONArray array, Class<T> clazz) {
		List<T> list = new ArrayList<T>();
		if (array == null) {
			return list;
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.optJSONObject(i);
			// Entries that are not JSON objects are skipped.
			if (json == null) {
				continue;
			}
			try {
				// The class needs an accessible no-argument constructor, or the entry is dropped
				// and logged.
				T pojo = clazz.newInstance();
				for (Field field : clazz.getDeclaredFields()) {
					String name = field.getName();
					// Static fields and keys missing from the JSON are skipped, so those fields
					// keep their defaults.
					if (Modifier.isStatic(field.getModifiers()) || !json.has(name)) {
						continue;
					}
					field.setAccessible(true);
					if (field.getType() == int.class) {
						// optInt gives 0 for a value that is not a number, and optString turns
						// numbers into text.
						field.setInt(pojo, json.optInt(name));
					} else if (field.getType() == String.class) {
						field.set(pojo, json.optString(name));
					} else {
						// Other field types get the raw JSON value. A type mismatch throws, and
						// the whole entry is dropped.
						field.set(pojo, json.get(name));
					}
				}
				list.add(pojo);
			} catch (Exception e) {
				LogUtil.e(TAG, clazz.getName() + " from " + json + ": " + e);
			}
		}
		return list;
	}
}
