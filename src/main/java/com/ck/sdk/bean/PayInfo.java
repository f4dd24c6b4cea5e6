package com.ck.sdk.bean;

/**
 * One way to pay, as listed in personalpay.json; id 1 is the mobile (carrier) billing.
 */
public class PayInfo {
	/**
	 * There are no setters, so only reflection by field name fills these.
	 */
	private int id;
	private String name;

	public int getId() {
		return id;
	}

	@Override
	public String toString() {
		return "PayInfo [id=" + id + ", name=" + name + "]";
	}
}
