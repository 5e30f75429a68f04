/*
 * Shows a swipeable pager of full-screen images given as path or URL strings, one page per array
 * entry. instantiateItem inflates a page, starts a Glide bitmap load sized to the screen into a
 * callback target that drives the spinner and the error text, adds the page to the container and
 * registers a tap listener. destroyItem removes that same view, which is why isViewFromObject
 * compares the page view with the returned object. A confirmed single tap on any page finishes the
 * hosting activity.
 */
package com.daldaria.beifen.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.daldaria.beifen.R;
import com.daldaria.beifen.util.AppUtils;
import com.daldaria.beifen.view.photoview.PhotoView;
import com.daldaria.beifen.view.photoview.PhotoViewListeners;

import java.io.File;

public class GestureImagePagerAdapter extends PagerAdapter implements PhotoViewListeners.OnPhotoTapListener {

    /**
     * Page sources; their count is the page count, and a page's position indexes into this array.
     */
    private String[] images;
    private LayoutInflater inflater;
    private Activity activity;

    public GestureImagePagerAdapter(String[] images, Activity activity) {
        this.images = images;
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return images.length;
    }

    @Override
    public Object instantiateItem(ViewGroup view, final int position) {
        // Inflated with the container so layout params apply, but not attached; the page is added
        // explicitly further down.
        View imageLayout = inflater.inflate(R.layout.item_gesture_image, view, false);
        final  TextView txtError = (TextView) imageLayout.findViewById(R.id.item_gesture_image_error);
        final PhotoView imageView = (PhotoView) imageLayout.findViewById(R.id.image);
        final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);

        spinner.setVisibility(View.GONE);
        txtError.setVisibility(View.GONE);

        // No load starts once the activity is finishing; the page is still added and stays blank.
        if (!activity.isFinishing()) {
            DrawableTypeRequest<String> builder = Glide.with(activity).load(images[position]);
            File imageFile=new File(images[position]);
            // Strings that do not name an existing file, such as remote URLs, keep Glide's default
            // disk caching.
            if(imageFile.exists()){
                // local files are not cached on disk
                builder.diskCacheStrategy(DiskCacheStrategy.NONE);
            }
            BitmapTypeRequest<String> bitmapBuilder = builder.asBitmap();
            // The bitmap is decoded at screen size, and centerCrop fills that size.
            bitmapBuilder.override(AppUtils.getScreenWidth(activity), AppUtils.getScreenHeight(activity));
            bitmapBuilder.centerCrop();
            bitmapBuilder.dontAnimate();
            // A custom target receives the bitmap so that zoom limits can be set on the PhotoView
            // before the image is shown.
            bitmapBuilder.into(new SimpleTarget<Bitmap>() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    super.onLoadFailed(e, errorDrawable);
                    spinner.setVisibility(View.GONE);
                    txtError.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadStarted(Drawable placeholder) {
                    super.onLoadStarted(placeholder);
                    spinner.setVisibility(View.VISIBLE);
                }

                @SuppressLint("NewApi")
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    spinner.setVisibility(View.GONE);
                    txtError.setVisibility(View.GONE);

                    // image taller than the screen when fitted to its width
                    if ((float) AppUtils.getScreenWidth(activity) / resource.getWidth() * resource.getHeight() > AppUtils.getScreenHeight(activity)) {
                        // The scale is the fitted height over the screen height. With a 1080x1920
                        // screen and a 1080x3840 bitmap, the fitted height is 3840 and the scale
                        // is 2. That gives min 2, mid 3.5, max 6, and an initial zoom of 2
                        // anchored at the top-left corner.
                        float scale = (float) (AppUtils.getScreenWidth(activity) * resource.getHeight()) / (resource.getWidth() * AppUtils.getScreenHeight(activity));
                        imageView.setMaxScale(3 * scale);
                        imageView.setMidScale(1.75f * scale);
                        imageView.setMinScale(scale);
                        imageView.zoomTo(scale, 0, 0);
                    }
                    imageView.setImageBitmap(resource);
                }
            });
        }

        view.addView(imageLayout, 0);
        // Taps call onViewTap, which closes the activity.
        imageView.setOnSingleTapConfirmed(this);
        return imageLayout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        // Null means the pager stores no state, which matches the empty restoreState.
        return null;
    }

    @Override
    public void onViewTap() {
        activity.finish();
    }

    @Override
    public void finishUpdate(View arg0) {
    }

    @Override
    public void startUpdate(View arg0) {
    }
}
