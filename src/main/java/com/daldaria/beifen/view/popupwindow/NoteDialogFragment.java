/*
 * A note editor on the shared text-input dialog. setup stores the starting text, the mode and the
 * listener, and it must run before the dialog is shown, because onCreateView and the buttons read
 * them. Both save and delete report through onSubmit, and isDel tells them apart.
 */
package com.daldaria.beifen.view.popupwindow;

import android.content.Context;

import com.daldaria.beifen.R;

/**
 * Note editor: editMode 0 writes a new note, 1 edits the given one and also offers delete.
 */
public class NoteDialogFragment extends TextInputDialogFragment {

    public interface NoteSubmitListener {
        void onSubmit(String content, boolean isDel);
    }

    private int editMode;
    private NoteSubmitListener listener;

    public void setup(Context context, String content, int editMode, NoteSubmitListener listener) {
        text = content;
        this.editMode = editMode;
        this.listener = listener;
    }

    @Override
    int titleRes() {
        return editMode == 1 ? R.string.views_note_edit : R.string.views_note_add;
    }

    @Override
    int confirmRes() {
        return R.string.views_save;
    }

    @Override
    boolean showDelete() {
        return editMode == 1;
    }

    @Override
    void onConfirm(String content) {
        listener.onSubmit(content, false);
    }

    @Override
    void onDelete() {
        // Delete passes the starting text, not the field's edited content.
        listener.onSubmit(text, true);
    }
}
