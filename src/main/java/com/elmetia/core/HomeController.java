package com.elmetia.core;

/**
 * State of the home tab: whether it is on, and whether its content must be reloaded.
 */
public class HomeController {
	private static final HomeController instance = new HomeController();

	/**
	 * The home tab is on by default. dirty starts false.
	 */
	public boolean enabled = true;
	public boolean dirty;

	public static HomeController getInstance() {
		return instance;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
}
