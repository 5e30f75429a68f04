/*
 * Builds list rows for capture records. Each row shows a thumbnail loaded with Glide from the
 * record's path, the record's name, its time formatted as "yyyy-MM-dd HH:mm:ss", and a timeline
 * marker made of a circle, a top line and a bottom line image. getItemView reuses convertView when
 * one is given and finds child views through ViewHolder.findView. It then sets every field and
 * every marker visibility on each call, so a recycled row keeps nothing from the item it showed
 * before.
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
import com.daldaria.beifen.data.CaptureInfoDB;

import java.text.SimpleDateFormat;
import java.util.List;

public class CaptureInfoAdapter extends BaseListAdapter<CaptureInfoDB> {

    public CaptureInfoAdapter(Context context, List<CaptureInfoDB> items) {
        super(context, items);
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        // A null convertView means no row is being recycled, so a new one is inflated; otherwise
        // the given view is rebound.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_store, null);
        }

        ImageView imgThumb = (ImageView) ViewHolder.findView(convertView, R.id.img_thumb);
        TextView textName = (TextView) ViewHolder.findView(convertView, R.id.list_item_text_name);
        TextView textTime = (TextView) ViewHolder.findView(convertView, R.id.list_item_text_date);

        ImageView conNode = (ImageView) ViewHolder.findView(convertView, R.id.session_circle);
        ImageView conNodeTop = (ImageView) ViewHolder.findView(convertView, R.id.top_line);
        ImageView conNodeBottom = (ImageView) ViewHolder.findView(convertView, R.id.bottom_line);

        CaptureInfoDB capture = getItems().get(position);
        BitmapTypeRequest<String> builder = Glide.with(context).load(capture.getPath()).asBitmap();
        builder.centerCrop();
        builder.dontAnimate();
        builder.placeholder(R.drawable.image_def_bg);
        builder.into(imgThumb);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        textName.setText(capture.getName());
        textTime.setText(simpleDateFormat.format(capture.getTime()));

        // Marker rule: the circle shows only at position 0; the top line shows on a lone row or on
        // the last row, and the bottom line on every other row. With three items, row 0 gets the
        // circle and the bottom line, row 1 only the bottom line, and row 2 only the top line.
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
