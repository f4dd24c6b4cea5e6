package com.elmetia.tools;

/**
 * Whether the chat's floating window may show over the game (hidden, for example, while the
 * camera is open).
 */
public class FloatingWindow {

	/**
	 * Static: one switch for the whole process.
	 */
	private static boolean showing;

	public static void setShowing(boolean showing) {
		FloatingWindow.showing = showing;
	}
}
