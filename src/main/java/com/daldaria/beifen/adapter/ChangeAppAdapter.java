/*
 * Builds list rows for app choices, each with a name, an icon from a drawable resource id, a check
 * image, and the same timeline marker as the other list adapters. The row at selectedPosition is
 * the only one whose check image is visible. setSelectedPosition stores a new value and triggers a
 * redraw, so the old row loses the check and the new row gains it.
 */
package com.daldaria.beifen.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldaria.beifen.R;
import com.daldaria.beifen.adapter.base.BaseListAdapter;
import com.daldaria.beifen.adapter.base.ViewHolder;
import com.daldaria.beifen.data.ChangeAppInfo;

import java.util.List;

public class ChangeAppAdapter extends BaseListAdapter<ChangeAppInfo> {
	/**
	 * -1 matches no position, since positions start at 0, so nothing is checked until
	 * setSelectedPosition is called.
	 */
	private int selectedPosition = -1;// 选中的位置

	public ChangeAppAdapter(Context context, List<ChangeAppInfo> items) {
		super(context, items);
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_change_app, null);
		}

		ImageView imgLogo = (ImageView) ViewHolder.findView(convertView, R.id.img_thumb);
		TextView textName = (TextView) ViewHolder.findView(convertView, R.id.list_item_text_name);
		ImageView imgSelect = (ImageView) ViewHolder.findView(convertView, R.id.img_select);

		ImageView conNode = (ImageView) ViewHolder.findView(convertView, R.id.session_circle);
		ImageView conNodeTop = (ImageView) ViewHolder.findView(convertView, R.id.top_line);
		ImageView conNodeBottom = (ImageView) ViewHolder.findView(convertView, R.id.bottom_line);

		ChangeAppInfo appItem = getItems().get(position);

		textName.setText(appItem.getName());
		imgLogo.setImageResource(appItem.getPicResId());

		if(selectedPosition == position) {
			imgSelect.setVisibility(View.VISIBLE);
		} else {
			imgSelect.setVisibility(View.GONE);
		}

		// The circle shows only on row 0; the top line shows on a single row or the last row; the
		// bottom line shows on all other rows.
		if(position == 0 && getCount() == 1) {
			conNode.setVisibility(View.VISIBLE);
			conNodeTop.setVisibility(View.VISIBLE);
			conNodeBottom.setVisibility(View.GONE);
		} else if(position == 0 && getCount() > 1){
			conNode.setVisibility(View.VISIBLE);
			conNodeTop.setVisibility(View.GONE);
			conNodeBottom.setVisibility(View.VISIBLE);
		} else {
			conNode.setVisibility(View.GONE);
			if(position == getCount() - 1) {
				conNodeTop.setVisibility(View.VISIBLE);
				conNodeBottom.setVisibility(View.GONE);
			} else {
				conNodeTop.setVisibility(View.GONE);
				conNodeBottom.setVisibility(View.VISIBLE);
			}
		}

		return convertView;
	}

	/**
	 * 设置选中位置
	 * @param position
	 */
	public void setSelectedPosition(int position) {
		this.selectedPosition = position;
		// Without this notification, rows already on screen keep their old check state until they
		// are rebound.
		notifyDataSetChanged();
	}

}
