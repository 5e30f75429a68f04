package com.daldaria.beifen.view.popupwindow;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Bottom menu popup: inflates its layout full width and hands a tap on any of the given rows
 * to the listener (which dismisses it). A tap outside or on the dimmed part dismisses it.
 */
class MenuPopup extends PopupWindow {

    MenuPopup(Context context, int layoutId, View.OnClickListener listener, int... rowIds) {
        super(LayoutInflater.from(context).inflate(layoutId, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        View content = getContentView();
        for (int id : rowIds) {
            content.findViewById(id).setOnClickListener(listener);
        }
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setBackgroundDrawable(new ColorDrawable(0x66000000));
        setOutsideTouchable(true);
    }
}
