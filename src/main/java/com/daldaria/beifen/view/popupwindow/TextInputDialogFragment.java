/*
 * A base dialog that subclasses set up through the abstract title, button and delete hooks.
 * onCreateView builds the views from those hooks and fills the field with text. onClick dismisses
 * first, then passes the field's content to onConfirm or calls onDelete.
 */
package com.daldaria.beifen.view.popupwindow;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.daldaria.beifen.R;

/**
 * Dialog with a title, a text field and cancel / confirm buttons, optionally a delete button.
 */
abstract class TextInputDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * The starting content, which subclasses set in their setup before the dialog is shown; it is
     * empty by default.
     */
    protected String text = "";
    private EditText editText;

    abstract int titleRes();

    abstract int confirmRes();

    abstract boolean showDelete();

    abstract void onConfirm(String content);

    /**
     * Does nothing by default, so only subclasses that show the delete button need to override it.
     */
    void onDelete() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null) getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_text_input, container, false);
        ((TextView) view.findViewById(R.id.dialog_input_title)).setText(titleRes());
        editText = (EditText) view.findViewById(R.id.dialog_input_text);
        editText.setText(text);
        // Places the cursor after the existing text.
        editText.setSelection(editText.length());
        TextView confirm = (TextView) view.findViewById(R.id.dialog_input_confirm);
        confirm.setText(confirmRes());
        confirm.setOnClickListener(this);
        view.findViewById(R.id.dialog_input_cancel).setOnClickListener(this);
        View delete = view.findViewById(R.id.dialog_input_delete);
        delete.setVisibility(showDelete() ? View.VISIBLE : View.GONE);
        delete.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Every button dismisses, cancel included, and the dismiss happens before the callback
        // runs.
        dismiss();
        if (v.getId() == R.id.dialog_input_confirm) {
            onConfirm(editText.getText().toString());
        } else if (v.getId() == R.id.dialog_input_delete) {
            onDelete();
        }
    }
}
