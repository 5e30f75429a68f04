/*
 * Renders VipBuyInfo entries as grid cells, where at most one cell, the one at selectedPosition,
 * is highlighted. getItemView styles the cell as selected or normal, fills in title, sale and
 * price, and hides the vision and summary texts when they are empty. setSelectedPosition moves the
 * highlight and redraws.
 */
package com.daldaria.beifen.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldaria.beifen.R;
import com.daldaria.beifen.adapter.base.BaseListAdapter;
import com.daldaria.beifen.adapter.base.ViewHolder;
import com.daldaria.beifen.data.VipBuyInfo;

import java.util.List;

public class VipBuyAdapter extends BaseListAdapter<VipBuyInfo> {

    /**
     * -1 matches no position, so nothing is highlighted until setSelectedPosition is called.
     */
    private int selectedPosition = -1;

    public VipBuyAdapter(Context context, List<VipBuyInfo> items) {
        super(context, items);
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.vip_item_gridview, null);
        }
        LinearLayout itemLayout = ViewHolder.findView(convertView, R.id.vip_item_gridview_ll);
        TextView visionText = ViewHolder.findView(convertView, R.id.item_vip_buy_vision);
        TextView summaryText = ViewHolder.findView(convertView, R.id.item_vip_buy_summary);
        TextView titleText = ViewHolder.findView(convertView, R.id.item_vip_buy_title);
        TextView saleText = ViewHolder.findView(convertView, R.id.item_vip_buy_sale);
        TextView priceText = ViewHolder.findView(convertView, R.id.item_vip_buy_price);
        VipBuyInfo vipBuyInfo = items.get(position);

        // The selected cell gets a fixed white text colour. Other cells use colour state lists, so
        // their text colour follows the view's state. Both branches set all three texts and the
        // background, so a recycled cell drops its old style.
        if (selectedPosition == position) {
        	itemLayout.setBackgroundResource(R.drawable.bg_buy_vip);
        	visionText.setTextColor(context.getResources().getColor(R.color.vip_white_color));
            titleText.setTextColor(context.getResources().getColor(R.color.vip_white_color));
        	priceText.setTextColor(context.getResources().getColor(R.color.vip_white_color));
        } else {
        	itemLayout.setBackgroundResource(R.drawable.bg_buy_item);
        	visionText.setTextColor(context.getResources().getColorStateList(R.color.selector_buy_vip1));
        	titleText.setTextColor(context.getResources().getColorStateList(R.color.selector_buy_vip2));
        	priceText.setTextColor(context.getResources().getColorStateList(R.color.selector_buy_vip2));
        }

        titleText.setText(vipBuyInfo.getVipTitle());
        saleText.setText(vipBuyInfo.getVipSale());
        priceText.setText(vipBuyInfo.getVipPrice());

        // TextUtils.isEmpty is true for null and for "", so a missing vision or summary collapses
        // its view with GONE instead of leaving a blank gap.
        if (!TextUtils.isEmpty(vipBuyInfo.getVipVision())) {
            visionText.setVisibility(View.VISIBLE);
            visionText.setText(vipBuyInfo.getVipVision());
        } else {
            visionText.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(vipBuyInfo.getVipSummary())) {
            summaryText.setVisibility(View.VISIBLE);
            summaryText.setText(vipBuyInfo.getVipSummary());
        } else {
            summaryText.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Only the newest position is kept, so the redraw highlights it and also un-highlights the
     * previous cell. Passing -1 clears the highlight.
     */
    public void setSelectedPosition(int position) {
    	selectedPosition = position;
        notifyDataSetChanged();
    }
}
