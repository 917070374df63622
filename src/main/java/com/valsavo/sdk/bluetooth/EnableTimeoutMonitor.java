/*
 * Background watchdog that runs while BlUtils reports either a classic or a BLE connection. Every
 * 200 ms it checks whether the last receive timestamp is older than timeoutMillis. On timeout it
 * cancels btToyThread, posts TimeoutOfflineTask to the main handler and returns.
 */
package com.valsavo.sdk.bluetooth;

import android.content.Context;
import android.util.Log;

class EnableTimeoutMonitor implements Runnable {

    private final int timeoutMillis;
    private final Context context;

    EnableTimeoutMonitor(int timeoutMillis, Context context) {
        this.timeoutMillis = timeoutMillis;
        this.context = context;
    }

    @Override
    public void run() {
        Log.i("BlUtils", "EnableTimeoutMonitor###run");
        while (BlUtils.isBTConnected || BlUtils.mLeConnected) {
            // Example: with timeoutMillis 30000 and the last receive at t=1000, the check trips
            // once the clock passes 31000.
            if (System.currentTimeMillis() > BlUtils.GetLastReceiveTimesTamp() + timeoutMillis) {
                Log.e("BlUtils", "逾時超過" + timeoutMillis + "ms");
                Log.e("BlUtils", "斷線");
                BlUtils.btToyThread.cancel();
                BlUtils.mainHandler.post(new TimeoutOfflineTask(context));
                return;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.i("BlUtils", "Exit EnableTimeoutMonitor");
    }
}
