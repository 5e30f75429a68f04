/*
 * Looks up a row's child views by id and memoises them in a SparseArray kept as the row's tag.
 * Adapters can then call findView on every bind without repeating findViewById.
 */
package com.daldaria.beifen.adapter.base;

import android.util.SparseArray;
import android.view.View;

/**
 * 
* @ClassName: ViewHolder
* @Description: 通过view的tag属性缓存view，非常方便ListView Adapter的实现
 */
public class ViewHolder {
	
	@SuppressWarnings("unchecked")
	public static <T extends View> T findView(View view, int viewId) {
		SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
		
		if (viewHolder == null) {
			viewHolder = new SparseArray<View>();
			view.setTag(viewHolder);
		}
		
		View childView = viewHolder.get(viewId);
		
		if (childView == null) {
			childView = view.findViewById(viewId);
			viewHolder.put(viewId, childView);
		}
		return (T) childView;
	}
}
