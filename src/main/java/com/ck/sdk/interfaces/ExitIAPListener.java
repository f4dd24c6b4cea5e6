package com.ck.sdk.interfaces;

/**
 * The game's exit, used when the channel has no exit screen of its own.
 */
public interface ExitIAPListener {

	/**
	 * The game shows its own exit here.
	 */
	public void showExit();
}
