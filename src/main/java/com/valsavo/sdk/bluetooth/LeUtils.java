package com.valsavo.sdk.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;

/**
 *
 * Bluetooth Low Energy scanning support
 *
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class LeUtils {
	private static Context GContext;
	/**
	 * BLE scan callback
	 * Invoked for each device found during a scan
	 */
	 public static BluetoothAdapter.LeScanCallback mLeScanCallback =
	            new LeUtilsScanCallback();

	/*
	 * stores the context
	 */
	public static void init(Context context) {
		GContext = context;
	}
}
