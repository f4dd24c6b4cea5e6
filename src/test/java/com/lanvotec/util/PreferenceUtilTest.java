/*
 * Checks that PreferenceUtil's put helpers, its editor and getPreferences all work on one
 * preferences file, and that removing a key or putting a null string deletes that key.
 */
package com.lanvotec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceUtilTest {

	@Test
	public void writesAreReadBackFromOneFile() {
		Context context = RuntimeEnvironment.getApplication();
		PreferenceUtil.putString(context, "kt_login_user", "{}");
		PreferenceUtil.putBoolean(context, "kt_sound", false);
		SharedPreferences.Editor editor = PreferenceUtil.getEditor(context);
		editor.putString("kt_readed_topic_topped_ids", "1,2");
		PreferenceUtil.commit(editor);

		SharedPreferences prefs = PreferenceUtil.getPreferences(context);
		assertEquals("{}", prefs.getString("kt_login_user", null));
		assertFalse(prefs.getBoolean("kt_sound", true));
		// With null as the second argument, the read goes to the shared file; with "other", the
		// key was never written there, so the default "none" comes back.
		assertEquals("1,2", PreferenceUtil.getString(context, null, "kt_readed_topic_topped_ids", null));
		assertEquals("none", PreferenceUtil.getString(context, "other", "kt_readed_topic_topped_ids", "none"));

		PreferenceUtil.remove(context, "kt_login_user");
		PreferenceUtil.putString(context, "kt_readed_topic_topped_ids", null);
		assertFalse(prefs.contains("kt_login_user"));
		assertNull(prefs.getString("kt_readed_topic_topped_ids", null));
		// kt_sound is still present, so the two deletions touched only their own keys.
		assertTrue(prefs.contains("kt_sound"));
	}
}
