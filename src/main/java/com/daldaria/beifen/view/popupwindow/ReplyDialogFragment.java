/*
 * A message input on the shared text-input dialog with a send button and no delete button. setup
 * must run before the dialog is shown, because onCreateView puts text in the field and a tap on
 * send calls listener.
 */
package com.daldaria.beifen.view.popupwindow;

import android.content.Context;

import com.daldaria.beifen.R;

/**
 * Message editor for the message board; the text is the field's starting content.
 */
public class ReplyDialogFragment extends TextInputDialogFragment {

    public interface ReplyListener {
        void onReply(String content);
    }

    private ReplyListener listener;

    public void setup(Context context, String text, ReplyListener listener) {
        this.text = text;
        this.listener = listener;
    }

    @Override
    int titleRes() {
        return R.string.views_reply_title;
    }

    @Override
    int confirmRes() {
        return R.string.views_send;
    }

    @Override
    boolean showDelete() {
        return false;
    }

    @Override
    void onConfirm(String content) {
        listener.onReply(content);
    }
}
