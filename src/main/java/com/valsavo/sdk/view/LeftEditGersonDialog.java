/*
 * Shows the gerson long-click menu with auto-unlock, delete, edit, status and cancel entries,
 * passing each click to the listener the caller stored. The chained setters only keep references,
 * and initView binds them to the views while onCreate runs. A listener set after the dialog is
 * first shown is never bound, and an entry left without a setter call keeps a null listener.
 */
package com.valsavo.sdk.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valsavo.sdk.R;

public class LeftEditGersonDialog extends Dialog {
    private TextView autounlockBtn, deleteBtn, editBtn, statusBtn, cancelBtn;
    private View.OnClickListener onAutoUnlockListener, onDeleteListener, onEditListener
            , onStatusListener, onCancelListener;

    public LeftEditGersonDialog(Context context) {
        super(context);
    }

    public LeftEditGersonDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.left_view_gerson_long_click_layout);
        initView();
    }

    /**
     * Needs the gerson layout loaded first and all five ids present in it. Otherwise findViewById
     * returns null and binding the listener throws.
     */
    public void initView() {
        autounlockBtn = (TextView) findViewById(R.id.left_view_autounlock);
        deleteBtn = (TextView) findViewById(R.id.left_view_delete);
        editBtn = (TextView) findViewById(R.id.left_view_edit);
        statusBtn = (TextView) findViewById(R.id.left_view_status);
        cancelBtn = (TextView) findViewById(R.id.left_view_cancel);

        autounlockBtn.setOnClickListener(onAutoUnlockListener);
        deleteBtn.setOnClickListener(onDeleteListener);
        editBtn.setOnClickListener(onEditListener);
        statusBtn.setOnClickListener(onStatusListener);
        cancelBtn.setOnClickListener(onCancelListener);
    }

    public LeftEditGersonDialog setAutoUnlockButton(final View.OnClickListener onClickListener) {
        this.onAutoUnlockListener = onClickListener;
        return this;
    }

    public LeftEditGersonDialog setDeleteButton(final View.OnClickListener onClickListener) {
        this.onDeleteListener = onClickListener;
        return this;
    }

    public LeftEditGersonDialog setEditButton(final View.OnClickListener onClickListener) {
        this.onEditListener = onClickListener;
        return this;
    }

    public LeftEditGersonDialog setStatusButton(final View.OnClickListener onClickListener) {
        this.onStatusListener = onClickListener;
        return this;
    }

    public LeftEditGersonDialog setCancelButton(final View.OnClickListener onClickListener) {
        this.onCancelListener = onClickListener;
        return this;
    }
}
