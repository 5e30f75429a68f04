/*
 * Base for list and grid adapters that hold a list of items and delegate row creation to
 * getItemView. getView asks the subclass for the row, then attaches any click and long-click
 * listeners registered by child view id, passing them the row, position and item. The mutating
 * methods change items and call notifyDataSetChanged so the attached view refreshes.
 */
package com.daldaria.beifen.adapter.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daldaria.beifen.application.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public abstract class BaseListAdapter<E> extends BaseAdapter {

	public Context context;
	public List<E> items;
	public LayoutInflater inflater;
	/**
	 * Keyed by child view id. setClickListener creates it lazily, so it stays null until a
	 * listener is registered.
	 */
	public Map<Integer, ItemClickListener> clickListeners;
	public Map<Integer, ItemLongClickListener> longClickListeners;

	public BaseListAdapter(Context ctx, List<E> data) {
		context = ctx;
		// Reads the stored user id; the value is not kept
		ctx.getSharedPreferences("pre_calc", Context.MODE_PRIVATE).getString(Constants.userId, "");

        // A non-null list is kept by reference, not copied, so edits the caller later makes to it
        // show up on the next refresh. A null list becomes an empty one, so getCount returns 0
        // instead of failing.
        if (data != null) {
            items = data;
        } else {
            items = new ArrayList<E>();
        }
		inflater = LayoutInflater.from(ctx);
	}

	public abstract View getItemView(int position, View convertView, ViewGroup parent);

	/**
	 * Runs on every getView and replaces the listeners on the row's child views, so a recycled row
	 * reports its current position and item. Ids not found in the row, or mapped to null, are
	 * skipped.
	 */
	private void bindClickListeners(final View itemView, final Integer position, final Object item) {
		if (clickListeners != null) {
			for (Integer key : clickListeners.keySet()) {
				View subView = itemView.findViewById(key);
				final ItemClickListener listener = clickListeners.get(key);
				if (subView != null && listener != null) {
					subView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							listener.onItemClick(itemView, v, position, item);
						}
					});
				}
			}
		}
	}

	private void bindLongClickListeners(final View itemView, final Integer position, final Object item) {
		if (longClickListeners != null) {
			for (Integer key : longClickListeners.keySet()) {
				View subView = itemView.findViewById(key);
				final ItemLongClickListener listener = longClickListeners.get(key);
				if (subView != null && listener != null) {
					subView.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							listener.onItemLongClick(itemView, v, position, item);
							// Returning false leaves the long click unconsumed, so the view's
							// usual handling continues after the callback.
							return false;
						}
					});
				}
			}
		}
	}

	public void appendItem(E e) {
		items.add(e);
		notifyDataSetChanged();
	}

	public void addItems(List<E> data) {
		if (data != null) {
			items.addAll(data);
			notifyDataSetChanged();
		}
	}

	public void addItem(int index, E e) {
		if (items != null) {
			items.add(index, e);
			notifyDataSetChanged();
		}
	}

	public List<E> getItems() {
		return items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an id moves to another item after an insert or a removal.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = getItemView(position, convertView, parent);
		bindClickListeners(view, position, items.get(position));
		bindLongClickListeners(view, position, items.get(position));
		return view;
	}

	public void removeItem(int index) {
		// Indices at or past the end are ignored. For a list of 3, removeItem(3) does nothing.
		if (items.size() > index) {
			items.remove(index);
			notifyDataSetChanged();
		}
	}

	public void setItem(int index, E e) {
		// A null element is ignored rather than stored.
		if (e != null) {
			items.set(index, e);
			notifyDataSetChanged();
		}
	}

	public void setItems(List<E> data) {
		if (data != null) {
			items = data;
		} else {
			items = new ArrayList<E>();
		}
		notifyDataSetChanged();
	}

	public void setClickListener(Integer resId, ItemClickListener listener) {
		if (clickListeners == null) {
			clickListeners = new HashMap<Integer, ItemClickListener>();
		}

		clickListeners.put(resId, listener);
	}

	public interface ItemClickListener {
		public void onItemClick(View parentView, View v, Integer position, Object values);
	}

	public interface ItemLongClickListener {
		public void onItemLongClick(View parentView, View v, Integer position, Object values);
	}
}
