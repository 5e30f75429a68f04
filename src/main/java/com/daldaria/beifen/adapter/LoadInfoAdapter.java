/*
 * Builds rows for upload and download records, and lets a single on-screen row be redrawn in
 * place. getItemView picks the thumbnail source from the pic type and shows a duration only for
 * type 1. It then resets the two status texts, and the first one's colour and bold, before the
 * status branches, because those branches set them only in some cases. Status 6 shows the final
 * size and date; other statuses show a ring progress bar scaled to 1000 with state text.
 * refreshItem maps a data index to a visible child and rebinds it without notifying the whole
 * list.
 */
package com.daldaria.beifen.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.daldaria.beifen.R;
import com.daldaria.beifen.adapter.base.BaseListAdapter;
import com.daldaria.beifen.adapter.base.ViewHolder;
import com.daldaria.beifen.data.LoadInfoForDB;
import com.daldaria.beifen.util.FileUtil;
import com.daldaria.beifen.view.RoundProgressBar;

import java.text.SimpleDateFormat;
import java.util.List;

public class LoadInfoAdapter extends BaseListAdapter<LoadInfoForDB> {

	public LoadInfoAdapter(Context context, List<LoadInfoForDB> items) {
		super(context, items);
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_progress, null);
		}

		ImageView imgThumb = (ImageView) ViewHolder.findView(convertView, R.id.img_thumb);
		TextView textName = (TextView) ViewHolder.findView(convertView, R.id.list_item_text_name);
		TextView textUTime = (TextView) ViewHolder.findView(convertView, R.id.list_item_text_u_time);
		TextView textDTime = (TextView) ViewHolder.findView(convertView, R.id.list_item_text_d_time);
		TextView textDate = (TextView) ViewHolder.findView(convertView, R.id.list_item_text_date);
		TextView textPTime = (TextView) ViewHolder.findView(convertView, R.id.list_item_text_p_time);
		FrameLayout layoutPro = (FrameLayout) ViewHolder.findView(convertView, R.id.layout_progress);
		ImageView imgState = (ImageView) ViewHolder.findView(convertView, R.id.img_state);
		RoundProgressBar progressBar = (RoundProgressBar) ViewHolder.findView(convertView, R.id.list_item_progress_bar);
		ImageView lineBottom = (ImageView) ViewHolder.findView(convertView, R.id.bottom_line);
		LoadInfoForDB loadInfo = getItems().get(position);

		// pic type 0: photo, 1: video, 2: apk
		if(loadInfo.getPicType() == 0 || loadInfo.getPicType() == 1){
            // A non-empty video picture path wins over the file path as the thumbnail source.
            if (!TextUtils.isEmpty(loadInfo.getVideoPicPath())) {
				BitmapTypeRequest<String> builder = Glide.with(context).load(loadInfo.getVideoPicPath()).asBitmap();
				builder.centerCrop();
				builder.dontAnimate();
				builder.placeholder(R.drawable.image_def_bg);
				builder.into(imgThumb);
			} else {
                BitmapTypeRequest<String> builder = Glide.with(context).load(loadInfo.getFilePath()).asBitmap();
                builder.centerCrop();
                builder.dontAnimate();
                builder.placeholder(R.drawable.image_def_bg);
                builder.into(imgThumb);
            }
        } else if(loadInfo.getPicType() == 2){
            // Apk entries always show the bundled apk icon.
            BitmapTypeRequest<Integer> builder = Glide.with(context).load(R.drawable.ico_apk).asBitmap();
            builder.centerCrop();
            builder.dontAnimate();
            builder.placeholder(R.drawable.image_def_bg);
            builder.into(imgThumb);
        }

		if(loadInfo.getPicType() == 0) {
			textPTime.setVisibility(View.GONE);
		} else if(loadInfo.getPicType() == 1){
			textPTime.setVisibility(View.VISIBLE);
			textPTime.setText(loadInfo.getDurationStr());
		} else if(loadInfo.getPicType() == 2){
			textPTime.setVisibility(View.GONE);
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		textDate.setText(sdf.format(loadInfo.getCreateTime()));

		textName.setText(loadInfo.getFileName());
		// Reset before the status branches, so a recycled row keeps no text, colour or bold from
		// its previous item.
		textUTime.setText("");
		textDTime.setText("");
		textUTime.setTextColor(context.getResources().getColor(R.color.black));
		textUTime.getPaint().setFakeBoldText(false);

		// load type 1: upload, 2: download
		if(loadInfo.getStatus() == 6) {// 完成
			// Finished: hide the progress frame, show the date, and show the total size after an
			// up arrow for uploads or a down arrow for downloads.
			layoutPro.setVisibility(View.GONE);
			textDate.setVisibility(View.VISIBLE);
			if(loadInfo.getLoadType() == 1) {
				textUTime.setText("\u2191" + FileUtil.formatSize(loadInfo.getSize()));
			} else if(loadInfo.getLoadType() == 2) {
				textUTime.setText("\u2193" + FileUtil.formatSize(loadInfo.getSize()));
			}
		} else {
			// INVISIBLE keeps the date's space in the layout while the progress frame shows.
			textDate.setVisibility(View.INVISIBLE);
			layoutPro.setVisibility(View.VISIBLE);
			// Progress runs from 0 to 1000, so a progress of 500 fills half the ring.
			progressBar.setMax(1000);
			progressBar.setProgress(loadInfo.getProgress());

			if(loadInfo.getStatus() == 1) {// 准备中
				imgState.setImageResource(R.drawable.list_loading);
				if(loadInfo.getLoadType() == 1) {
					textUTime.setText("\u2191" + context.getResources().getString(R.string.txt_preparing));
				} else if(loadInfo.getLoadType() == 2) {
					textUTime.setText("\u2193" + context.getResources().getString(R.string.txt_preparing));
				}
			} else if(loadInfo.getStatus() == 2) {// 进度传输中
				imgState.setImageResource(R.drawable.list_loading);

				if(loadInfo.getLoadType() == 1) {
					// Uploads derive the transferred bytes from the per-mille progress: progress
					// 250 on a 4,000,000-byte file shows 1,000,000 bytes. Downloads use the stored
					// current size instead.
					textUTime.setText("\u2191" + FileUtil.formatSize(loadInfo.getProgress() * loadInfo.getSize() / 1000) + " /" + FileUtil.formatSize(loadInfo.getSize()));
					if(!TextUtils.isEmpty(loadInfo.getUploadSpeed())) {
						textDTime.setText(loadInfo.getUploadSpeed());
					}
				}else if(loadInfo.getLoadType() == 2) {
					textUTime.setText("\u2193" + FileUtil.formatSize(loadInfo.getCurrentSize()) + " /" + FileUtil.formatSize(loadInfo.getSize()));
					if(!TextUtils.isEmpty(loadInfo.getUploadSpeed())) {
						textDTime.setText(loadInfo.getUploadSpeed());
					}
				}
			} else if(loadInfo.getStatus() == 3) {// 暂停
				imgState.setImageResource(R.drawable.list_btn_stop_hover);
				if(loadInfo.getLoadType() == 1) {
					textUTime.setText("\u2191" + context.getResources().getString(R.string.txt_pause));
				} else if(loadInfo.getLoadType() == 2) {
					textUTime.setText("\u2193" + context.getResources().getString(R.string.txt_pause));
				}
			} else if(loadInfo.getStatus() == 4) {// 错误
				imgState.setImageResource(R.drawable.list_btn_stop_hover);
				if(loadInfo.getLoadType() == 1) {
					textUTime.setText("\u2191" + loadInfo.getFailedReason());
				} else if(loadInfo.getLoadType() == 2) {
					textUTime.setText("\u2193" + loadInfo.getFailedReason());
				}

				// Error text is drawn bold in its own colour; the reset above clears this for the
				// next item bound to the view.
				textUTime.setTextColor(context.getResources().getColor(R.color.menu_text_normal));
				textUTime.getPaint().setFakeBoldText(true);
			} else if(loadInfo.getStatus() == 7) {// 失败
				imgState.setImageResource(R.drawable.list_loading);
				textUTime.setTextColor(context.getResources().getColor(R.color.txt_upload_fail));
				textUTime.getPaint().setFakeBoldText(true);

				// 100*1024*1024 is 104,857,600 bytes. Files of that size or larger get the file
				// message and smaller ones the network message, both after an up arrow.
				if(loadInfo.getSize() >= 100 * 1024 * 1024){
					textUTime.setText("\u2191" + context.getResources().getString(R.string.txt_file));
				} else {
					textUTime.setText("\u2191" + context.getResources().getString(R.string.txt_network));
				}
			} else if(loadInfo.getStatus() == 8) {// 普通暂停
				imgState.setImageResource(R.drawable.list_loading);
				// This state always uses the down arrow, whatever the load type.
				textUTime.setText("\u2193" + context.getResources().getString(R.string.txt_stopped));
			}
		}

		if(position == getCount() - 1) {
			lineBottom.setVisibility(View.GONE);
		} else {
			lineBottom.setVisibility(View.VISIBLE);
		}

		return convertView;
	}
	public void refreshItem(ListView listView, int dataIdx) {
		// With a first visible position of 10 and a dataIdx of 12, the child index is 2. An index
		// outside the visible children means the row is off-screen; it is left alone and gets
		// bound normally when it scrolls in.
		int firstVisiblePosition = listView.getFirstVisiblePosition();
		int childIndex = dataIdx - firstVisiblePosition;

		if (childIndex >= 0 && childIndex < listView.getChildCount()) {
			View view = listView.getChildAt(childIndex);
			// The on-screen child is passed to getView as the view to reuse, so its contents are
			// rebound in place.
			getView(dataIdx, view, listView);
		}
	}

}
