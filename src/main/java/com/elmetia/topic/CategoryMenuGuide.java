package com.elmetia.topic;

import com.lanvotec.util.PreferenceUtil;
import com.elmetia.community.CategoryRegistry;
import com.elmetia.community.CategoryRegistry.CategoryInfo;
import com.elmetia.core.AppContext;

/**
 * Decides when the topic list opens its category menu by itself: on the first visit, and again
 * once the server lists a category the user has not been shown. The shown category ids are kept
 * in the preferences.
 */
class CategoryMenuGuide {
	private static final String KEY = "kt_visited_topic_category_ids";

	static boolean isFirstVisit() {
		return PreferenceUtil.getString(AppContext.getContext(), null, KEY, null) == null;
	}

	static boolean hasNewCategory() {
		// Both the stored list and each id are wrapped in commas so only whole ids match: id 1 is
		// not found in ",12,13,".
		String seen = "," + PreferenceUtil.getString(AppContext.getContext(), null, KEY, "") + ",";
		for (CategoryInfo category : CategoryRegistry.topicCategories) {
			if (!seen.contains("," + category.id + ",")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Stores the current ids joined by commas, with no comma at either end, e.g. "3,7,9".
	 */
	static void markVisited() {
		StringBuilder ids = new StringBuilder();
		for (CategoryInfo category : CategoryRegistry.topicCategories) {
			if (ids.length() > 0) {
				ids.append(',');
			}
			ids.append(category.id);
		}
		PreferenceUtil.putString(AppContext.getContext(), KEY, ids.toString());
	}
}
