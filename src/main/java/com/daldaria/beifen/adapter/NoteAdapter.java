/*
 * Builds note rows showing each note's title and post time, rebinding both fields every time a
 * view is reused.
 */
package com.daldaria.beifen.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldaria.beifen.R;
import com.daldaria.beifen.adapter.base.BaseListAdapter;
import com.daldaria.beifen.adapter.base.ViewHolder;
import com.daldaria.beifen.data.NoteInfo;

import java.util.List;

public class NoteAdapter extends BaseListAdapter<NoteInfo> {

    public NoteAdapter(Context context, List<NoteInfo> items) {
        super(context, items);
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        // Inflates a fresh row only when none is offered for reuse.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_note, null);
        }

        TextView textTitle = (TextView) ViewHolder.findView(convertView, R.id.list_item_text_title);
        TextView textTime = (TextView) ViewHolder.findView(convertView, R.id.list_item_text_time);
        TextView textComment = (TextView) ViewHolder.findView(convertView, R.id.list_item_text_comment);
        NoteInfo note = getItems().get(position);

        textTitle.setText(note.getTitle());
        textTime.setText(note.getPostTime());

        return convertView;
    }
}
