package com.elmetia.tools;

/**
 * Whether the SDK is busy with a picked image (picking or showing it), and in which mode
 * (1: a picked image is shown).
 */
public class ImagePickerState {

	/**
	 * Both static: one state for the whole process, not per page.
	 */
	private static boolean picking;
	private static int mode;

	public static void setPicking(boolean picking) {
		ImagePickerState.picking = picking;
	}

	public static void setMode(int mode) {
		ImagePickerState.mode = mode;
	}
}
