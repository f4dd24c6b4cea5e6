/*
 * A Menu backed by a list of MenuEntry kept in insertion order. The add overloads wrap a title in
 * a new entry that shares the popup's context, and the group methods walk the list and change the
 * flags of entries with a matching group id. findItem and removeItem act on the first entry with a
 * matching id, so when ids repeat only the first is reachable. Sub-menus throw
 * UnsupportedOperationException; shortcuts, intent options, close and qwerty mode do nothing.
 */
package com.elmetia.widget.menu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;

/**
 * The item list an ActionMenu shows, filled by addItem or by MenuInflater (no sub-menus).
 */
public class MenuPopup implements Menu {
	private final Context context;
	private final ArrayList<MenuEntry> items = new ArrayList<MenuEntry>();

	public MenuPopup(Context context) {
		this.context = context;
	}

	public void addItem(MenuEntry entry) {
		items.add(entry);
	}

	@Override
	public MenuItem add(CharSequence title) {
		// Uses group, id and order 0, so every entry added this way has id 0 and findItem(0)
		// returns only the first of them.
		return add(0, 0, 0, title);
	}

	@Override
	public MenuItem add(int titleRes) {
		return add(0, 0, 0, titleRes);
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
		MenuEntry entry = new MenuEntry(context, groupId, itemId, order);
		entry.setTitle(title);
		addItem(entry);
		return entry;
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, int titleRes) {
		// The resource string is resolved once, at add time, through context.getString.
		return add(groupId, itemId, order, context.getString(titleRes));
	}

	@Override
	public SubMenu addSubMenu(CharSequence title) {
		throw new UnsupportedOperationException();
	}

	@Override
	public SubMenu addSubMenu(int titleRes) {
		throw new UnsupportedOperationException();
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
		throw new UnsupportedOperationException();
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics,
			Intent intent, int flags, MenuItem[] outSpecificItems) {
		// Adds nothing and reports 0 items added.
		return 0;
	}

	@Override
	public void removeItem(int id) {
		// Removes only the first entry with this id; for example, with three entries of id 0, two
		// remain.
		MenuItem item = findItem(id);
		if (item != null) {
			items.remove(item);
		}
	}

	@Override
	public void removeGroup(int groupId) {
		// Walks backwards so a removal never shifts an index still to be visited; a forward loop
		// would skip the entry after each one removed.
		for (int i = items.size() - 1; i >= 0; i--) {
			if (items.get(i).getGroupId() == groupId) {
				items.remove(i);
			}
		}
	}

	@Override
	public void clear() {
		items.clear();
	}

	@Override
	public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
		// The exclusive argument is ignored; only the checkable flag changes.
		for (MenuEntry item : items) {
			if (item.getGroupId() == group) {
				item.setCheckable(checkable);
			}
		}
	}

	@Override
	public void setGroupVisible(int group, boolean visible) {
		for (MenuEntry item : items) {
			if (item.getGroupId() == group) {
				item.setVisible(visible);
			}
		}
	}

	@Override
	public void setGroupEnabled(int group, boolean enabled) {
		for (MenuEntry item : items) {
			if (item.getGroupId() == group) {
				item.setEnabled(enabled);
			}
		}
	}

	@Override
	public boolean hasVisibleItems() {
		// Returns true at the first visible entry; an empty list gives false.
		for (MenuEntry item : items) {
			if (item.isVisible()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public MenuItem findItem(int id) {
		for (MenuEntry item : items) {
			if (item.getItemId() == id) {
				return item;
			}
		}
		return null;
	}

	@Override
	public int size() {
		return items.size();
	}

	/**
	 * Returns MenuEntry rather than MenuItem, so callers reach getData without a cast. An index
	 * out of range throws from ArrayList.get.
	 */
	@Override
	public MenuEntry getItem(int index) {
		return items.get(index);
	}

	@Override
	public void close() {
	}

	@Override
	public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
		return false;
	}

	@Override
	public boolean isShortcutKey(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean performIdentifierAction(int id, int flags) {
		return false;
	}

	@Override
	public void setQwertyMode(boolean isQwerty) {
	}
}
