/*
 * Runnable that shows an indeterminate auto-unlock progress dialog with the given prompt as its
 * message. It stores the dialog in BlUtils.ringProgressDialog and makes it cancelable through
 * AutoUnlockCancelListener.
 */
package com.valsavo.sdk.bluetooth;

import android.app.ProgressDialog;
import android.content.Context;

import com.valsavo.sdk.R;

class AutoUnlockPromptTask implements Runnable {
	private final Context context;
	private final String prompt;

	AutoUnlockPromptTask(Context context, String prompt) {
		this.context = context;
		this.prompt = prompt;
	}

	public void run(){
		BlUtils.ringProgressDialog = ProgressDialog.show(context, context.getResources().getString(R.string.autounlock_prompt1), prompt, true);
        BlUtils.ringProgressDialog.setCancelable(true);
		BlUtils.ringProgressDialog.setOnCancelListener(new AutoUnlockCancelListener(context));
	}
}
