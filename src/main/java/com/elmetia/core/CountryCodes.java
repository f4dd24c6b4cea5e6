package com.elmetia.core;

import android.content.Context;

import com.elmetia.community.CountryInfo;
import com.lanvotec.util.KTLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The countries and their calling codes, read from the app's asset country_codes.txt (one
 * "ISO code, calling code" pair a line); the names are the device language's.
 */
public class CountryCodes {
	private static ArrayList<CountryInfo> countries;

	public static synchronized ArrayList<CountryInfo> getAll(Context context) {
		// The list is loaded once per process and kept even when the read failed. It then stays
		// empty or partial until restart.
		if (countries == null) {
			countries = new ArrayList<CountryInfo>();
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("country_codes.txt"), "UTF-8"));
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						// Fields are split on single spaces, so a line with a double space, a tab
						// or a third field is skipped.
						String[] fields = line.trim().split(" ");
						if (fields.length == 2) {
							CountryInfo country = new CountryInfo();
							country.isoCode = fields[0];
							country.dialCode = fields[1];
							// Names use the default locale at first load, and a later language
							// change is not reflected.
							country.name = new Locale("", fields[0]).getDisplayCountry();
							countries.add(country);
						}
					}
				} finally {
					// The reader is closed even when a line fails to read.
					reader.close();
				}
			} catch (IOException e) {
				KTLog.e("CountryCodes", "country_codes.txt not read", e);
			}
		}
		return countries;
	}

	/** The country of the ISO code, in any case, or null. */
	public static CountryInfo findByCountry(Context context, String isoCode) {
		for (CountryInfo country : getAll(context)) {
			// A null isoCode matches nothing, and null is returned.
			if (country.isoCode.equalsIgnoreCase(isoCode)) {
				return country;
			}
		}
		return null;
	}
}
