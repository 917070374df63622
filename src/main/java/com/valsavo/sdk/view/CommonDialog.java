/*
 * Shows a confirm dialog with a message and two buttons, whose texts and click listeners the
 * caller sets through chained setters. Defaults come from string resources. The setters only store
 * values, and initView copies them onto the views during onCreate, so changes made after the
 * dialog is first shown don't reach the screen.
 */
package com.valsavo.sdk.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valsavo.sdk.R;

public class CommonDialog extends Dialog {
    private Button positiveBtn, negativeBtn;
    private TextView msg;
    /**
     * Instance initializers run after the Dialog constructor has stored the context, so
     * getContext() already works here.
     */
    private String positiveText = getContext().getResources().getString(R.string.confirm);
    private String negativeText = getContext().getResources().getString(R.string.cancel);
    private String message = getContext().getResources().getString(R.string.system_prompt);
    private View.OnClickListener onPositiveListener, onNegativeListener;

    public CommonDialog(Context context) {
        super(context);
    }

    public CommonDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_dialog);
        initView();
    }

    /**
     * Copies every stored value onto the views at once; the order of setters before show doesn't
     * matter.
     */
    public void initView() {
        positiveBtn = (Button) findViewById(R.id.dialog_button_ok);
        negativeBtn = (Button) findViewById(R.id.dialog_button_cancel);
        msg = (TextView) findViewById(R.id.msg);

        positiveBtn.setText(positiveText);
        negativeBtn.setText(negativeText);
        msg.setText(message);

        positiveBtn.setOnClickListener(onPositiveListener);
        negativeBtn.setOnClickListener(onNegativeListener);
    }

    /**
     * The text replaces the resource default even when null, and the listener is only attached in
     * initView.
     */
    public CommonDialog setPositiveButton(String text, final View.OnClickListener onClickListener) {
        this.positiveText = text;
        this.onPositiveListener = onClickListener;
        return this;
    }

    public CommonDialog setNegativeButton(String text, final View.OnClickListener onClickListener) {
        this.negativeText = text;
        this.onNegativeListener = onClickListener;
        return this;
    }

    public CommonDialog setMessage(String msg) {
        this.message = msg;
        return this;
    }
}
