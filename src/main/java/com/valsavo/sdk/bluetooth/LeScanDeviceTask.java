/*
 * Handles one BLE scan result on its own thread. When the advertised name equals
 * BlUtils.findLeName, it records the device. Then, subject to an optional RSSI threshold, it stops
 * the scan and reports the find and its RSSI to BlUtils.
 */
package com.valsavo.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

class LeScanDeviceTask implements Runnable {

    private final BluetoothDevice device;
    private final int rssi;

    LeScanDeviceTask(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }

    @Override
    public void run() {
        if (device.getName() != null && device.getName().equals(BlUtils.findLeName)) {
            Log.i("TAG", "Bingo!! find [" + device.getName() + "]");
            Log.i("TAG", "rssi=" + rssi);
            BlUtils.btDev = device;
            if (BlUtils.checkRssiMode) {
                // RSSI is negative dBm, so the absolute value measures weakness. With
                // checkRssiValue 70, a reading of -65 stops the scan, while -80 keeps scanning
                // even though btDev was already set.
                if (Math.abs(rssi) < BlUtils.checkRssiValue) {
                    BlUtils.btAdapt.stopLeScan(LeUtils.mLeScanCallback);
                    BlUtils.setLeFindStatus();
                    BlUtils.setLeFindRssi(rssi);
                }
            } else {
                BlUtils.btAdapt.stopLeScan(LeUtils.mLeScanCallback);
                BlUtils.setLeFindStatus();
                BlUtils.setLeFindRssi(rssi);
            }
        } else {
            Log.i("TAG", "leName=" + device.getName());
            Log.i("TAG", "rssi=" + rssi);
        }
    }
}
