package com.valsavo.sdk.bluetooth;

import android.content.Context;
import android.widget.Toast;

import com.valsavo.sdk.R;
import com.valsavo.sdk.fragment.ContentFragment;

/**
 * EnableTimeoutMonitor posts this to the main handler after a receive timeout. It calls
 * ContentFragment.offLine, then shows a short timeout toast.
 */
class TimeoutOfflineTask implements  Runnable{
	private  final  Context context;

	TimeoutOfflineTask(Context context){
		this.context = context;
	}

	public void run() {
		ContentFragment.offLine(context);
		Toast.makeText(context, context.getResources().getString(R.string.timeout30sec),
				Toast.LENGTH_SHORT).show();
	}
}
