package com.elmetia.community;

/**
 * A country for phone numbers: its name, dial code (e.g. "86") and ISO code (e.g. "CN").
 */
public class CountryInfo {

	/**
	 * dialCode has no leading plus, as in "86".
	 */
	public String name, dialCode, isoCode;
}
