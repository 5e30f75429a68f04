/*
 * A two-row bottom menu whose rows both report to the given listener, which tells them apart by
 * view id.
 */
package com.daldaria.beifen.view.popupwindow;

import android.content.Context;
import android.view.View;

import com.daldaria.beifen.R;

/**
 * Recover menu: deleted photos, deleted items.
 */
public class PicRecoverPopupWindow extends MenuPopup {

    public PicRecoverPopupWindow(Context context, View.OnClickListener listener) {
        super(context, R.layout.popup_pic_recover, listener, R.id.rl_recover_del_pic, R.id.rl_recover_del_pro);
    }
}
