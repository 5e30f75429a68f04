package com.daldaria.beifen.view.popupwindow;

import android.content.Context;
import android.view.View;

import com.daldaria.beifen.R;

/**
 * Camera menu: take a picture or record a video.
 */
public class CaptureMenuPopup extends MenuPopup {

    public CaptureMenuPopup(Context context, View.OnClickListener listener) {
        super(context, R.layout.popup_capture_menu, listener, R.id.lay_capture_picture, R.id.lay_capture_video);
    }
}
