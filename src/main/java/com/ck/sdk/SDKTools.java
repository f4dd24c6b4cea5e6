package com.ck.sdk;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the config files shipped with the app.
 */
public class SDKTools {

	/**
	 * The text of META-INF/fileName in the app's package, or null when there is none.
	 */
	public static String get_META_INF_Configs(Context context, String fileName) {
		// Looked up through the class loader; the context is not used.
		InputStream in = SDKTools.class.getClassLoader().getResourceAsStream("META-INF/" + fileName);
		return in == null ? null : read(in);
	}

	/**
	 * The text of assets/fileName, or null when there is none.
	 */
	public static String getAssetConfigs(Context context, String fileName) {
		try {
			// A missing asset throws IOException, which becomes null here.
			return read(context.getAssets().open(fileName));
		} catch (IOException e) {
			return null;
		}
	}

	private static String read(InputStream in) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			// Always decoded as UTF-8; Properties then reads from the decoded text.
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
