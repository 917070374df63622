package com.valsavo.sdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * Scan callback held in LeUtils.mLeScanCallback. It hands each result to a new LeScanDeviceTask
 * thread and ignores scanRecord.
 */
class LeUtilsScanCallback  implements BluetoothAdapter.LeScanCallback {

	LeUtilsScanCallback() {}

	@Override
	public void onLeScan(final BluetoothDevice device, final int rssi,
			byte[] scanRecord) {
		new Thread(new LeScanDeviceTask(device, rssi)).start();
	}
}
