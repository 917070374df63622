/*
 * Pairs a classic device by calling BluetoothDevice's setPin and createBond through reflection, so
 * both methods are looked up at run time, and any lookup or call failure becomes an exception that
 * pair turns into false.
 */
package com.valsavo.sdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * Classic (EDR) pairing through BluetoothDevice's setPin and createBond.
 */
public class ClsUtils {

	/**
	 * Starts bonding with the device at mac (any case) using pin, unless it is bonded already.
	 * Every exception is swallowed; returns false then. The outcome arrives as the
	 * ACTION_BOND_STATE_CHANGED and PAIRING_REQUEST broadcasts.
	 */
	public static boolean pair(String mac, String pin) {
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// Discovery is cancelled first because a running discovery slows bonding and
			// connections.
			adapter.cancelDiscovery();
			// getRemoteDevice accepts only upper-case hex addresses, so a lower-case mac is
			// normalised here.
			BluetoothDevice device = adapter.getRemoteDevice(mac.toUpperCase());
			if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
				return true;
			}
			setPin(device.getClass(), device, pin);
			return createBond(device.getClass(), device);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Calls btClass's setPin(byte[]) on device with the bytes of pin.
	 */
	public static boolean setPin(Class<?> btClass, BluetoothDevice device, String pin) throws Exception {
		Method setPin = btClass.getMethod("setPin", byte[].class);
		// pin.getBytes uses the platform default charset; for a digit PIN the bytes are the ASCII
		// digits.
		return (Boolean) setPin.invoke(device, pin.getBytes());
	}

	/**
	 * Calls btClass's createBond() on device.
	 */
	public static boolean createBond(Class<?> btClass, BluetoothDevice device) throws Exception {
		Method createBond = btClass.getMethod("createBond");
		return (Boolean) createBond.invoke(device);
	}
}
