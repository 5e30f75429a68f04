/*
 * Builds rows of calculation records, each shown right-aligned as the process, an equals sign, the
 * result and the suffix. The row at selectedPosition has its item layout disabled;
 * setSelectedPosition changes that position and redraws the list.
 */
package com.daldaria.beifen.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldaria.beifen.R;
import com.daldaria.beifen.adapter.base.BaseListAdapter;
import com.daldaria.beifen.adapter.base.ViewHolder;
import com.daldaria.beifen.data.RecordInfo;

import java.util.List;

public class RecordAdapter extends BaseListAdapter<RecordInfo> {
	/**
	 * -1 matches no row, so every row starts enabled.
	 */
	private int selectedPosition = -1;// 选中的位置

	public RecordAdapter(Context context, List<RecordInfo> items) {
		super(context, items);
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_calculator, null);
		}

		TextView textResult = (TextView) ViewHolder.findView(convertView, R.id.text_short_calc);
		RelativeLayout layoutItem = (RelativeLayout) ViewHolder.findView(convertView, R.id.layout_item);
		RecordInfo record = getItems().get(position);

		textResult.setGravity(Gravity.RIGHT);
		textResult.setText(formatResult(record));

		if(selectedPosition == position) {
			layoutItem.setEnabled(false);
		} else {
			layoutItem.setEnabled(true);
		}

		return convertView;
	}

	public String formatResult(RecordInfo record){
		// A null suffix is replaced on the record itself with an empty string, so the text never
		// ends in "null": process "2+3", result "5" and no suffix give "2+3=5".
		if(record.getCalcResultSuffix() == null) {
			record.setCalcResultSuffix("");
		}

		return record.getCalcProcess() + "=" + record.getCalcResult() + record.getCalcResultSuffix();
	}

	/**
	 * 设置选中位置
	 * @param position
	 */
	public void setSelectedPosition(int position) {
		this.selectedPosition = position;
		notifyDataSetChanged();
	}

}
