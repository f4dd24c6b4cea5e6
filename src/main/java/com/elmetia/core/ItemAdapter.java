package com.elmetia.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows list rows (BaseListItem) in an AdapterView. It keeps the page's list of rows itself, so
 * the page may add to that list and then call refresh(). A row is found by its key.
 */
public class ItemAdapter extends BaseAdapter {
	private final AdapterView view;
	/**
	 * This is the page's own list, not a copy. The page's adds show once it calls refresh().
	 */
	private ArrayList<BaseListItem> items;
	private boolean scrolling;

	public ItemAdapter(Context context, AdapterView view, ArrayList<BaseListItem> items) {
		this.view = view;
		setItems(items);
	}

	/** The ItemAdapter of the view, under its header and footer wrapper if any, or null. */
	public static ItemAdapter from(AdapterView view) {
		Adapter adapter = view.getAdapter();
		// ListView wraps the adapter in one implementing WrapperListAdapter when it has headers or
		// footers.
		if (adapter instanceof WrapperListAdapter) {
			adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
		}
		return adapter instanceof ItemAdapter ? (ItemAdapter) adapter : null;
	}

	/** Sets this adapter on its view. */
	public void bind() {
		view.setAdapter(this);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public BaseListItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when rows are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row binds its own view, and convertView may be a recycled view of any row.
		return items.get(position).getView(convertView, scrolling);
	}

	/** Rebinds the shown rows. */
	public void refresh() {
		notifyDataSetChanged();
	}

	/** Rebinds the shown rows if the row of the key is among the rows. */
	public void refreshItem(String key) {
		// A key that is not in the list skips the rebind. Otherwise every shown row is rebound.
		if (indexOf(key) >= 0) {
			notifyDataSetChanged();
		}
	}

	/** While the list scrolls, rows are bound without loading their images. */
	public void setScrolling(boolean scrolling) {
		// This takes effect on the next bind, and nothing is rebound here.
		this.scrolling = scrolling;
	}

	public void setItems(ArrayList<BaseListItem> newItems) {
		// null is replaced by a new empty list. Rows of an earlier list keep pointing at this
		// adapter.
		items = newItems == null ? new ArrayList<BaseListItem>() : newItems;
		for (BaseListItem item : items) {
			item.setAdapter(this);
		}
	}

	public void addItem(BaseListItem item) {
		// None of the changing methods rebinds, so callers must call refresh() afterwards.
		items.add(item);
		item.setAdapter(this);
	}

	public void appendItems(List<BaseListItem> newItems) {
		insertItems(newItems, items.size());
	}

	public void insertItems(List<BaseListItem> newItems, int index) {
		if (newItems != null) {
			// index must lie in 0..size, or this throws IndexOutOfBoundsException. A null list
			// adds nothing.
			items.addAll(index, newItems);
			for (BaseListItem item : newItems) {
				item.setAdapter(this);
			}
		}
	}

	public void clear() {
		// The rows are neither released nor detached, and each keeps this adapter.
		items.clear();
	}

	/** Removes the row, given as itself or as its model. */
	public void removeItem(Object itemOrModel) {
		for (int i = 0; i < items.size(); i++) {
			BaseListItem item = items.get(i);
			// The model is compared by identity. Only the first match is removed, and it is not
			// released.
			if (item == itemOrModel || item.getModel() == itemOrModel) {
				items.remove(i);
				return;
			}
		}
	}

	public void removeItemById(String key) {
		int index = indexOf(key);
		if (index >= 0) {
			items.remove(index);
		}
	}

	public void removeAt(int index) {
		items.remove(index);
	}

	/** The position of the row of the key, or -1. */
	public int indexOf(String key) {
		for (int i = 0; i < items.size(); i++) {
			// A null key matches nothing. With duplicate keys the first row wins.
			if (key != null && key.equals(items.get(i).getKey())) {
				return i;
			}
		}
		return -1;
	}

	public BaseListItem findItem(String key) {
		int index = indexOf(key);
		return index >= 0 ? items.get(index) : null;
	}

	/** Releases the rows; the adapter shows none afterwards. */
	public void release() {
		for (BaseListItem item : items) {
			item.release();
		}
		// A new list is used, so the page's list keeps the released rows. Rows are shown again
		// only after setItems.
		items = new ArrayList<BaseListItem>();
	}
}
