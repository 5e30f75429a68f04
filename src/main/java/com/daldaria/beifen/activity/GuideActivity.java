/*
 * Full-screen splash ad: Glide loads the image from "intent_adv_pic", cropped to the screen size,
 * into adImageView. When the image is ready an animation starts and closes the screen when it
 * ends, a tap on the image opens "intent_url" in WebViewActivity, and the skip area closes the
 * screen. A failed load closes it at once, and every key press is consumed.
 */
package com.daldaria.beifen.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.daldaria.beifen.R;
import com.daldaria.beifen.util.AppUtils;

/**
 * 描述：启动页广告
 */
public class GuideActivity extends BaseActivityForPrivacy {
	private ImageView adImageView;
	private LinearLayout skipLayout;

	private String adPicUrl, adUrl;

	private void startAdAnimation() {
		Animation adAnimation = AnimationUtils.loadAnimation(mContext,R.anim.advertisement_show);
		adImageView.startAnimation(adAnimation);
		adAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				closeGuide();
			}
		});
	}

	private void closeGuide() {
		finish();
		// Passing 0 for both animations makes the screen close without a transition.
		overridePendingTransition(0, 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		setContentView(R.layout.activity_guide);
		adImageView = (ImageView) findViewById(R.id.guide_image);
		skipLayout = (LinearLayout) findViewById(R.id.skip_layout);
		adPicUrl = getIntent().getStringExtra("intent_adv_pic");
		adUrl = getIntent().getStringExtra("intent_url");
		if (!isFinishing()) {
			BitmapRequestBuilder<String, Bitmap> bitmapRequestBuilder = Glide
					.with(mContext).load(adPicUrl).asBitmap();
			bitmapRequestBuilder.centerCrop();
			bitmapRequestBuilder.dontAnimate();
			// The request is sized to the full screen width and height, matching the full-screen
			// window flags set above.
			bitmapRequestBuilder.override(AppUtils.getScreenWidth(mContext), AppUtils.getScreenHeight(mContext));
			bitmapRequestBuilder.listener(new RequestListener<String, Bitmap>() {
				@Override
				public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
					closeGuide();
					// Returning false leaves the failure to Glide's default handling after the
					// screen has been asked to close.
					return false;
				}

				@Override
				public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target,
				                          boolean isFromMemoryCache, boolean isFirstResource) {
					// 开始播放动画
					startAdAnimation();
					// Both click listeners are set only once the image is ready, so taps during
					// loading do nothing.
					adImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The guide closes before the web page starts, so back from the web
							// page does not return to the ad.
							closeGuide();
							Intent intent = new Intent(mContext,WebViewActivity.class);
							intent.putExtra("intent_url",adUrl);
							startActivity(intent);
						}
					});
					skipLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							closeGuide();
						}
					});
					// Returning false lets Glide put the bitmap into adImageView as usual.
					return false;
				}
			});
			bitmapRequestBuilder.into(adImageView);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true for every key, including back, so the ad can only end by animation, skip,
		// tap or load failure.
		return true;
	}
}
