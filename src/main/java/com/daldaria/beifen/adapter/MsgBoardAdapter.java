/*
 * Builds message board rows showing the message text, its post time and an optional reply. The
 * reply line is hidden when the reply text is empty. Its colour is set on every bind, either from
 * the message or from a resource default.
 */
package com.daldaria.beifen.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldaria.beifen.R;
import com.daldaria.beifen.adapter.base.BaseListAdapter;
import com.daldaria.beifen.adapter.base.ViewHolder;
import com.daldaria.beifen.data.MsgBoardInfo;
import com.daldaria.beifen.util.AppUtils;

import java.util.List;

public class MsgBoardAdapter extends BaseListAdapter<MsgBoardInfo> {

    public MsgBoardAdapter(Context context, List<MsgBoardInfo> items) {
        super(context, items);
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_msg_board, null);
        }

        TextView textContent = (TextView) ViewHolder.findView(convertView, R.id.list_item_text_content);
        TextView textReplyContent = (TextView) ViewHolder.findView(convertView, R.id.list_item_text_reply_content);
        TextView textTime = (TextView) ViewHolder.findView(convertView, R.id.list_item_text_time);
        TextView textComment = (TextView) ViewHolder.findView(convertView, R.id.list_item_text_comment);

        MsgBoardInfo msg = getItems().get(position);

        textContent.setText(msg.getContent());
        textTime.setText(msg.getPostTime());

        // The given colour, or the default one, so a recycled view keeps no earlier colour.
        if(!TextUtils.isEmpty(msg.getReplyColor())) {
            textReplyContent.setTextColor(AppUtils.parseColor(msg.getReplyColor()));
        } else {
            textReplyContent.setTextColor(context.getResources().getColor(R.color.msg_reply_text));
        }

        // An empty or null reply clears the text and uses GONE, so the row collapses instead of
        // keeping a blank gap or an earlier reply.
        if(!TextUtils.isEmpty(msg.getReplyContent())) {
            textReplyContent.setText(msg.getReplyContent());
            textReplyContent.setVisibility(View.VISIBLE);
        } else {
            textReplyContent.setText("");
            textReplyContent.setVisibility(View.GONE);
        }

        return convertView;
    }
}
