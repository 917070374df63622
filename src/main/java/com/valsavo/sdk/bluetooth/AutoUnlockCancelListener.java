/*
 * Reacts to the user cancelling the auto-unlock progress dialog. It shows a long toast, dismisses
 * the dialog stored in BlUtils.ringProgressDialog and sets BlUtils.btAutoUnlockRun to false.
 */
package com.valsavo.sdk.bluetooth;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.valsavo.sdk.R;

/**
 * Cancel handler for the auto-unlock dialog. Only the context is kept.
 */
class AutoUnlockCancelListener implements DialogInterface.OnCancelListener {

	private final Context context;

	AutoUnlockCancelListener(Context context) {
		this.context = context;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		Log.i("inside on cancel", "Cancel Called");
		Toast.makeText(context, context.getResources().getString(R.string.cancel_auto_unlock), Toast.LENGTH_LONG)
			.show();

		BlUtils.ringProgressDialog.dismiss();
		BlUtils.btAutoUnlockRun = false;
	}

}
