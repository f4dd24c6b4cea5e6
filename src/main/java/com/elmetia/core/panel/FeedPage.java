package com.elmetia.core.panel;

import com.elmetia.core.BaseListItem;

/**
 * A page showing list rows: the rows report their taps to it.
 */
public interface FeedPage {
	/** The row item sent the action code, with its data (a model, a URL...). */
	void onItemAction(BaseListItem item, int action, Object data);
}
