package com.daldaria.beifen.view.popupwindow;

import android.content.Context;
import android.view.View;

import com.daldaria.beifen.R;

/**
 * Folder menu: rename, delete (not for the default folder, isDefault 1), set cover.
 */
public class FolderPopupWindow extends MenuPopup {

    public FolderPopupWindow(Context context, int isDefault, View.OnClickListener listener) {
        super(context, R.layout.popup_folder, listener, R.id.folder_btn_edit, R.id.folder_btn_delete, R.id.folder_btn_setcover);
        getContentView().findViewById(R.id.folder_btn_delete).setVisibility(isDefault == 1 ? View.GONE : View.VISIBLE);
    }
}
