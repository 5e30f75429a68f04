/*
 * Binds each FileInfo to a grid row whose look is chosen by a mode fixed at construction, and
 * overlays selection marks while edit mode is on. getItemView picks the cover source and the texts
 * for the mode, then applies the edit-mode overlay. setEditMode flips the flag and redraws every
 * visible row. Row views are recycled through BaseListAdapter, and child lookups go through
 * ViewHolder's tag cache.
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
import com.daldaria.beifen.data.FileInfo;

import java.util.List;

public class FileListAdapter extends BaseListAdapter<FileInfo> {

    private boolean editMode;
    /**
     * Set once by the constructor. Mode 0 shows only a cover loaded from getFileNameNew, while
     * mode 1 also shows the getFileSec text.
     */
    private int mode = 0;

    public FileListAdapter(Context context, List<FileInfo> items, int mode) {
        super(context, items);
        this.mode = mode;
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_file_list_layout, null);
        }

        ImageView coverImage = ViewHolder.findView(convertView, R.id.item_file_cover);
        ImageView shadowImage = ViewHolder.findView(convertView,R.id.item_file_shadow);
        TextView nameText = ViewHolder.findView(convertView, R.id.item_file_name);
        TextView secText = ViewHolder.findView(convertView, R.id.item_file_sec);
        ImageView selectMark = ViewHolder.findView(convertView, R.id.item_select_mark);
        FileInfo file = items.get(position);

        // Each branch sets the visibility of every text it touches, because convertView may come
        // from another row with different settings.
        if (mode == 0) {
            BitmapTypeRequest<String> request = Glide.with(context).load(file.getFileNameNew()).asBitmap();
            request.centerCrop();
            request.dontAnimate();
            request.placeholder(R.drawable.colorPrimaryDark);
            request.into(coverImage);
            secText.setVisibility(View.GONE);
            nameText.setVisibility(View.GONE);
        } else if (mode == 1) {
            if (file.getType() == 0) {
                BitmapTypeRequest<String> request = Glide.with(context).load(file.getPicNew()).asBitmap();
                request.centerCrop();
                request.dontAnimate();
                request.placeholder(R.drawable.colorPrimaryDark);
                request.into(coverImage);
                nameText.setVisibility(View.GONE);
            } else {
                BitmapTypeRequest<Integer> request = Glide.with(context).load(R.drawable.record_book_default).asBitmap();
                request.centerCrop();
                request.dontAnimate();
                request.placeholder(R.drawable.colorPrimaryDark);
                request.into(coverImage);
                nameText.setVisibility(View.VISIBLE);
                nameText.setText(file.getLocalName().replace(".mp3", ""));
            }
            secText.setVisibility(View.VISIBLE);
            secText.setText(file.getFileSec());
        }

        // The mark and the shadow get their visibility set on both paths, so a recycled row never
        // keeps another item's selection state.
        if (editMode) {
            selectMark.setVisibility(View.VISIBLE);

            if (file.isSelect()) {
                selectMark.setImageResource(R.drawable.ic_camera_select);
                shadowImage.setVisibility(View.VISIBLE);
            } else {
                selectMark.setImageResource(R.drawable.ic_camera_unchecket);
                shadowImage.setVisibility(View.GONE);
            }
        } else {
            selectMark.setVisibility(View.GONE);
            shadowImage.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * notifyDataSetChanged re-runs getItemView for the visible rows, which is how the marks appear
     * or vanish.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }
}
