/*
 * Builds grid cells for pictures. Each cell loads its thumbnail with Glide from the local path,
 * shows a duration label depending on the mode fixed at construction, and shows a mark image when
 * the item is selected.
 */
package com.daldaria.beifen.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.daldaria.beifen.R;
import com.daldaria.beifen.adapter.base.BaseListAdapter;
import com.daldaria.beifen.adapter.base.ViewHolder;
import com.daldaria.beifen.data.PicInfo;
import com.daldaria.beifen.util.AppUtils;

import java.util.List;

public class PicInfoAdapter extends BaseListAdapter<PicInfo> {
	/**
	 * 0 hides the duration label and 1 shows it; other values change neither.
	 */
	private int mode = 0;

	public PicInfoAdapter(Context context, List<PicInfo> items, int mode) {
		super(context, items);
		this.mode = mode;
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.grid_item_pic, null);
		}
		ImageView imgThumb = (ImageView) ViewHolder.findView(convertView, R.id.img_thumb);
		ImageView imgMark = (ImageView) ViewHolder.findView(convertView, R.id.img_mark);
		TextView textDuration = (TextView) ViewHolder.findView(convertView, R.id.list_item_text_p_time);
		PicInfo pic =getItems().get(position);
		DrawableTypeRequest<String> request = Glide.with(context).load(pic.getLocalPath());
		request.dontAnimate();
		request.placeholder(R.drawable.image_def_bg);
		request.into(imgThumb);

		if (mode == 0) {// 照片
			textDuration.setVisibility(View.GONE);
		} else if (mode == 1) {// 视频
			textDuration.setVisibility(View.VISIBLE);
			// The stored duration is divided by 1000 before formatting, so 65000 becomes 65.
			textDuration.setText(AppUtils.formatTime(pic.getDuration() / 1000));
		}

		// Set both ways, so a recycled cell does not keep a mark from an earlier item.
		if(pic.isSelect()) {
			imgMark.setVisibility(View.VISIBLE);
		} else {
			imgMark.setVisibility(View.GONE);
		}

		return convertView;
	}
}
