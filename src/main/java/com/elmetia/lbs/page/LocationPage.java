package com.elmetia.lbs.page;

/**
 * A page that asks for the user's location. Dialogs.showLocationPrompt tells it when the user
 * chooses to skip the request.
 */
public interface LocationPage {
	/**
	 * A skip is the only outcome this interface reports.
	 */
	void onLocationSkipped();
}
