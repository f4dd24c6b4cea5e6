package com.ck.sdk;

/**
 * Pay plugin (plugin type 2).
 */
public interface IPay {

	/**
	 * Params hold the price in fen and a numeric product id.
	 */
	public void pay(PayParams params);
}
