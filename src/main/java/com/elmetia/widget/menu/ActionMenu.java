/*
 * Builds a scrollable white popup that lists the visible items of the configured menu, one
 * inflated row each, in menu order. create assembles the whole view tree before it returns, so the
 * caller only has to show the popup. Each row's click handler captures the popup and its own item,
 * reports the tap to the listener, and then dismisses. The config's dismissOnTouch flag controls
 * both focusability and outside touches.
 */
package com.elmetia.widget.menu;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A popup list of a menu's visible items, built from a PopupMenuConfig: a row per item with its
 * title and icon, dividers between rows, a mark on the checked row. A tapped row is reported to
 * the listener and the popup closes.
 */
public class ActionMenu extends PopupWindow {

	public interface MenuActionListener {
		void onMenuItemClick(ActionMenu menu, MenuItem item);

		void onDismiss(ActionMenu menu);
	}

	private ActionMenu(View content, int width, int height) {
		super(content, width, height);
	}

	/**
	 * The width and height go straight to the PopupWindow constructor. The listener may be null,
	 * in which case a tap only dismisses the popup.
	 */
	public static ActionMenu create(Activity activity, PopupMenuConfig config, int width, int height,
			final MenuActionListener listener) {
		LayoutInflater inflater = activity.getLayoutInflater();
		LinearLayout group = new LinearLayout(activity);
		group.setId(config.listGroupId);
		group.setOrientation(LinearLayout.VERTICAL);
		ScrollView content = new ScrollView(activity);
		content.addView(group);
		final ActionMenu popup = new ActionMenu(content, width, height);
		popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		// Both settings follow dismissOnTouch, so when it is false the popup neither takes focus
		// nor reacts to touches outside it.
		popup.setFocusable(config.dismissOnTouch);
		popup.setOutsideTouchable(config.dismissOnTouch);

		Menu menu = config.menu;
		for (int i = 0; i < menu.size(); i++) {
			final MenuItem item = menu.getItem(i);
			if (!item.isVisible()) {
				continue;
			}
			// A divider goes before every row except the first, because the child count becomes
			// non-zero only after a row is added. For example, three visible items give row,
			// divider, row, divider, row. Hidden items add nothing, so dividers never double up.
			if (group.getChildCount() > 0) {
				View divider = inflater.inflate(config.divider.layoutId, group, false);
				// Inflating with group as the parent (attachToRoot false) gives the divider layout
				// params, which makes setting the height here possible.
				divider.getLayoutParams().height = config.divider.height;
				group.addView(divider);
			}
			View row = inflater.inflate(config.itemLayoutId, group, false);
			TextView name = (TextView) row.findViewById(config.itemNameId);
			name.setText(item.getTitle());
			name.setTextColor(Color.DKGRAY);
			// checkedIndex is compared with i, the index in the whole menu including hidden items,
			// not with the row position. For example, checkedIndex 2 with item 1 hidden marks the
			// second row shown. The icon sits on the left and the check drawable on the right.
			name.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null,
					i == config.checkedIndex ? config.checkDrawable : null, null);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onMenuItemClick(popup, item);
					}
					popup.dismiss();
				}
			});
			group.addView(row);
		}
		return popup;
	}
}
