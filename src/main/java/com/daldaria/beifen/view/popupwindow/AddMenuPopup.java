/*
 * A bottom menu whose four add rows all report to one listener. The capture row is hidden unless
 * showShoot is true, though its click listener stays attached.
 */
package com.daldaria.beifen.view.popupwindow;

import android.content.Context;
import android.view.View;

import com.daldaria.beifen.R;

/**
 * "Add" menu: album, camera (only when showShoot), voice, video.
 */
public class AddMenuPopup extends MenuPopup {

    public AddMenuPopup(Context context, boolean showShoot, View.OnClickListener listener) {
        super(context, R.layout.popup_add_menu, listener,
                R.id.lay_add_album, R.id.lay_add_capture, R.id.lay_add_voice, R.id.lay_add_video);
        getContentView().findViewById(R.id.lay_add_capture).setVisibility(showShoot ? View.VISIBLE : View.GONE);
    }
}
