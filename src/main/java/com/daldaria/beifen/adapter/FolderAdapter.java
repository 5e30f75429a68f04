/*
 * Builds list rows for folders: a cover image loaded with Glide from getPicNew(), the folder name,
 * its item count, and the timeline marker shared with the other list adapters. Each call rebinds
 * every field and every marker visibility, so a recycled row shows only the current folder.
 */
package com.daldaria.beifen.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.daldaria.beifen.R;
import com.daldaria.beifen.adapter.base.BaseListAdapter;
import com.daldaria.beifen.adapter.base.ViewHolder;
import com.daldaria.beifen.data.FolderInfo;

import java.util.List;

public class FolderAdapter extends BaseListAdapter<FolderInfo> {

	public FolderAdapter(Context context, List<FolderInfo> items) {
		super(context, items);
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_folder, null);
		}

		ImageView imgThumb = (ImageView) ViewHolder.findView(convertView, R.id.img_folder_thumb);
		TextView textName = (TextView) ViewHolder.findView(convertView, R.id.text_folder_name);
		TextView textNum = (TextView) ViewHolder.findView(convertView, R.id.text_num);

		ImageView conNode = (ImageView) ViewHolder.findView(convertView, R.id.session_circle);
		ImageView conNodeTop = (ImageView) ViewHolder.findView(convertView, R.id.top_line);
		ImageView conNodeBottom = (ImageView) ViewHolder.findView(convertView, R.id.bottom_line);

		FolderInfo folderItem = getItems().get(position);
		BitmapTypeRequest<String> builder = Glide.with(context).load(folderItem.getPicNew()).asBitmap();

		builder.centerCrop();
		builder.dontAnimate();
		// Shown while the cover loads, so a recycled row does not keep the previous folder's image
		// during that time.
		builder.placeholder(R.drawable.folder_def_bg);
		builder.into(imgThumb);

		textName.setText(folderItem.getFolderName());
		// Concatenating with an empty string hands setText a String, so the count is shown as text
		// and is not taken as a string resource id.
		textNum.setText("" + folderItem.getCount());

		// Three items give: row 0 the circle plus the bottom line, row 1 the bottom line only, row
		// 2 the top line only. A single item gets the circle plus the top line.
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
}
