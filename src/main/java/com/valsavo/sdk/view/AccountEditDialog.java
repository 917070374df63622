/*
 * Shows a menu with delete, edit and cancel entries and hands each click to a listener the caller
 * supplies. The chained setters only store listeners, and initView attaches them during onCreate.
 * Because of that, the listeners must be set before the dialog is first shown, and an entry whose
 * setter was never called gets a null listener.
 */
package com.valsavo.sdk.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valsavo.sdk.R;

public class AccountEditDialog extends Dialog {
    private TextView deleteBtn, editBtn, cancelBtn;
    private View.OnClickListener onDeleteListener, onEditListener, onCancelListener;

    public AccountEditDialog(Context context) {
        super(context);
    }

    public AccountEditDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_view_long_click_layout);
        initView();
    }

    /**
     * Runs after the layout is set, since findViewById needs it; listeners stored after this call
     * never reach the views.
     */
    public void initView() {
        deleteBtn = (TextView) findViewById(R.id.left_view_delete);
        editBtn = (TextView) findViewById(R.id.left_view_edit);
        cancelBtn = (TextView) findViewById(R.id.left_view_cancel);

        deleteBtn.setOnClickListener(onDeleteListener);
        editBtn.setOnClickListener(onEditListener);
        cancelBtn.setOnClickListener(onCancelListener);
    }

    public AccountEditDialog setEditButton(final View.OnClickListener onClickListener) {
        this.onEditListener = onClickListener;
        return this;
    }

    public AccountEditDialog setDeleteButton(final View.OnClickListener onClickListener) {
        this.onDeleteListener = onClickListener;
        return this;
    }

    public AccountEditDialog setCancelButton(final View.OnClickListener onClickListener) {
        this.onCancelListener = onClickListener;
        return this;
    }
}
