/*
 * Shows the three-key long-click menu. It has eight entries: auto-unlock, lock, a second
 * auto-unlock, auto-mode, delete, edit, status and cancel. Each entry forwards its click to a
 * listener the caller supplies. The setters keep the listener and return the dialog so calls can
 * be chained. initView binds every stored listener once during onCreate, so all setters must run
 * before the first show. Any entry whose setter was skipped gets a null listener.
 */
package com.valsavo.sdk.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valsavo.sdk.R;

public class LeftEditThreeKeyCCSDialog extends Dialog {
    /**
     * Adds lock, a second auto-unlock and auto-mode to the five entries the other left-view menus
     * share.
     */
    private TextView autounlockBtn, lockBtn, autounlock2Btn, automodeBtn, deleteBtn, editBtn, statusBtn, cancelBtn;
    private View.OnClickListener onAutoUnlockListener, onLockListener, onAutoUnlock2Listener, onAutoModeListener, onDeleteListener, onEditListener
            , onStatusListener, onCancelListener;

    public LeftEditThreeKeyCCSDialog(Context context) {
        super(context);
    }

    public LeftEditThreeKeyCCSDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.left_view_threekeyccs_long_click_layout);
        initView();
    }

    /**
     * Needs the three-key layout set first and all eight ids defined in it. A missing id leaves
     * its field null, and the matching setOnClickListener call throws.
     */
    public void initView() {
        autounlockBtn = (TextView) findViewById(R.id.left_view_autounlock);
        lockBtn = (TextView) findViewById(R.id.left_view_lock);
        autounlock2Btn = (TextView) findViewById(R.id.left_view_autounlock2);
        automodeBtn = (TextView) findViewById(R.id.left_view_automode);
        deleteBtn = (TextView) findViewById(R.id.left_view_delete);
        editBtn = (TextView) findViewById(R.id.left_view_edit);
        statusBtn = (TextView) findViewById(R.id.left_view_status);
        cancelBtn = (TextView) findViewById(R.id.left_view_cancel);

        autounlockBtn.setOnClickListener(onAutoUnlockListener);
        lockBtn.setOnClickListener(onLockListener);
        autounlock2Btn.setOnClickListener(onAutoUnlock2Listener);
        automodeBtn.setOnClickListener(onAutoModeListener);
        deleteBtn.setOnClickListener(onDeleteListener);
        editBtn.setOnClickListener(onEditListener);
        statusBtn.setOnClickListener(onStatusListener);
        cancelBtn.setOnClickListener(onCancelListener);
    }

    public LeftEditThreeKeyCCSDialog setAutoUnlockButton(final View.OnClickListener onClickListener) {
        this.onAutoUnlockListener = onClickListener;
        return this;
    }
    public LeftEditThreeKeyCCSDialog setLockButton(final View.OnClickListener onClickListener) {
        this.onLockListener = onClickListener;
        return this;
    }
    /**
     * Binds only to the left_view_autounlock2 view, which is separate from the entry set by
     * setAutoUnlockButton.
     */
    public LeftEditThreeKeyCCSDialog setAutoUnlock2Button(final View.OnClickListener onClickListener) {
        this.onAutoUnlock2Listener = onClickListener;
        return this;
    }
    public LeftEditThreeKeyCCSDialog setAutoModeButton(final View.OnClickListener onClickListener) {
        this.onAutoModeListener = onClickListener;
        return this;
    }
    public LeftEditThreeKeyCCSDialog setDeleteButton(final View.OnClickListener onClickListener) {
        this.onDeleteListener = onClickListener;
        return this;
    }

    public LeftEditThreeKeyCCSDialog setEditButton(final View.OnClickListener onClickListener) {
        this.onEditListener = onClickListener;
        return this;
    }

    public LeftEditThreeKeyCCSDialog setStatusButton(final View.OnClickListener onClickListener) {
        this.onStatusListener = onClickListener;
        return this;
    }

    public LeftEditThreeKeyCCSDialog setCancelButton(final View.OnClickListener onClickListener) {
        this.onCancelListener = onClickListener;
        return this;
    }
}
