/*
 * Reuses the web page screen and adds two entries: a right toolbar action that opens
 * MyFeedBackActivity and an advice area, made visible here, that opens AdviceActivity. findById
 * runs after super.onCreate because these views come from the parent screen's layout.
 */
package com.daldaria.beifen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.daldaria.beifen.R;

public class HelpAndFeedbackActivity extends WebViewActivity {

	private LinearLayout adviceLayout;

	private void findById() {
		toolbar_tv_right.setText(R.string.feedfback);
		toolbar_tv_right.setVisibility(View.VISIBLE);
		adviceLayout = (LinearLayout) findViewById(R.id.advice_layout);
		adviceLayout.setVisibility(View.VISIBLE);
	}

	private void onClickListener() {
		toolbar_tv_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, MyFeedBackActivity.class);
				startActivity(intent);
			}
		});
		adviceLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, AdviceActivity.class);
				startActivity(i);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findById();
		onClickListener();
	}

}
