/*
 * Shows an edit dialog with name and size fields and confirm, cancel and delete buttons. The
 * confirm button takes an OnButtonListener, which reads both fields at click time and passes their
 * text to onEdit. The other two buttons take plain click listeners. All listeners are stored by
 * setters and attached in initView during onCreate, so they must be set before the dialog is first
 * shown.
 */
package com.valsavo.sdk.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.valsavo.sdk.R;

public class CommonEditDialog extends Dialog {
    private Button positiveBtn, negativeBtn, deleteBtn;
    private EditText name, size;

    private OnButtonListener onPositiveListener;
    private View.OnClickListener onNegativeListener, onDeleteListener;

    public CommonEditDialog(Context context) {
        super(context);
    }

    public CommonEditDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_dialog_edit_layout);
        initView();
    }

    public void initView() {
        positiveBtn = (Button) findViewById(R.id.dialog_button_ok);
        negativeBtn = (Button) findViewById(R.id.dialog_button_cancel);
        deleteBtn = (Button) findViewById(R.id.dialog_button_delete);
        name = (EditText) findViewById(R.id.name);
        size = (EditText) findViewById(R.id.size);

        positiveBtn.setOnClickListener(onPositiveListener);
        negativeBtn.setOnClickListener(onNegativeListener);
        deleteBtn.setOnClickListener(onDeleteListener);
    }

    /**
     * Takes the abstract listener so a confirm click always reaches onEdit with the fields'
     * current text.
     */
    public CommonEditDialog setPositiveButton(final OnButtonListener onClickListener) {
        this.onPositiveListener = onClickListener;
        return this;
    }

    public CommonEditDialog setNegativeButton(final View.OnClickListener onClickListener) {
        this.onNegativeListener = onClickListener;
        return this;
    }

    public CommonEditDialog setDeleteButton(final View.OnClickListener onClickListener) {
        this.onDeleteListener = onClickListener;
        return this;
    }

    /**
     * The field is null until onCreate has run, so text given before the dialog is first shown is
     * dropped without error.
     */
    public void setNameText(String nameText) {
        if (name != null) {
            this.name.setText(nameText);
        }
    }

    public void setSizeText(String sizeText) {
        if (size != null) {
            this.size.setText(sizeText);
        }
    }

    /**
     * As an inner class, each instance belongs to a CommonEditDialog and reads that dialog's name
     * and size fields.
     */
    public abstract class OnButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            onEdit(name.getText().toString(), size.getText().toString());
        }

        public abstract void onEdit(String strName, String strSize);
    }
}
