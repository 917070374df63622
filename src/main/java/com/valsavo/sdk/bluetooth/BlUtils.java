/*
 * Holds the process-wide Bluetooth state as static fields and runs the blocking BLE flows. A scan
 * polls flags that the scan callback sets and leaves the match in btDev.
 * ConnectLeBYbtDevWithTimeout opens GATT on that device into leLink, and ThreadBindSock wraps
 * leLink or btSocket in a new BtToyThread whose transfer carries every command. exeLeLock and the
 * auto-unlock loop chain these steps and report progress by posting dialog and toast updates to
 * the main looper. init must run first, because post silently drops work while mainHandler is null
 * and every flow uses btAdapt.
 */
package com.valsavo.sdk.bluetooth;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.valsavo.sdk.R;
import com.valsavo.sdk.entity.Television;
import com.valsavo.sdk.fragment.ContentFragment;
import com.valsavo.sdk.utils.DipAndPxUtil;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Shared Bluetooth link state and the blocking link operations. Everything but init, the
 * long-menu flag, dip2px and the id mapping is called from worker threads and may block.
 * The frame format spoken on both links is described in {@link BtTransfer}.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BlUtils {
	/**
	 * The well-known Serial Port Profile service UUID.
	 */
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/** GATT service and characteristic of the BLE link: requests are written to the characteristic, answers come as its notifications. */
	public static final UUID LE_SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	public static final UUID LE_CHAR_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	/**
	 * The standard Client Characteristic Configuration descriptor; writing
	 * ENABLE_NOTIFICATION_VALUE to it switches notifications on at the device.
	 */
	private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/** RSSI value meaning "no valid reading". */
	public static final int NO_RSSI = -30000;

	public static BluetoothAdapter btAdapt;
	public static BluetoothDevice btDev;
	public static BluetoothSocket btSocket;
	public static BtToyThread btToyThread;
	/**
	 * Both link flags are cleared by BtToyThread when its link ends, whether through cancelNoDCW
	 * or by the link going down by itself.
	 */
	public static volatile boolean isBTConnected;
	public static volatile boolean mLeConnected;
	public static volatile boolean btAutoUnlockRun;
	public static volatile boolean isRunAutoMode;
	public static volatile boolean isBLEDeviceExist;
	/**
	 * Set only around the scans in waitLeLessRssi and leAutounlock, with the limit in
	 * checkRssiValue.
	 */
	public static volatile boolean checkRssiMode;
	public static volatile int checkRssiValue;
	public static volatile String findLeName;
	public static ProgressDialog ringProgressDialog;
	public static String MacAdr;
	public static String PinCode = "";
	public static volatile byte byteOutputState;
	public static int oldBTStatus;
	/** Main-looper handler, made once by init. */
	public static Handler mainHandler;

	static Context appContext;
	/** The GATT link of the last successful ConnectLeBYbtDevWithTimeout. */
	static LeLink leLink;
	/**
	 * Written by the scan callback through setLeFindStatus and setLeFindRssi and polled by
	 * scanLeNameWithTimeout; volatile so the polling thread sees the callback's writes.
	 */
	private static volatile boolean leFound;
	private static volatile int leRssi = NO_RSSI;
	/**
	 * Guarded by the class lock through the synchronized getter and setter, because feed on the
	 * link thread writes it while other threads read it.
	 */
	private static long lastReceive;
	private static volatile boolean longMenuFlag;

	public BlUtils() {
	}

	/** Idempotent: keeps the link state, makes mainHandler and btAdapt only when missing. */
	public static void init(Context context) {
		// Kept so that BtToyThread can show the link loss after it ends on its own; LeUtils.init
		// runs on every call.
		appContext = context;
		LeUtils.init(context);
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		if (btAdapt == null) {
			btAdapt = BluetoothAdapter.getDefaultAdapter();
		}
	}

	/**
	 * Work posted before init is dropped, so a flow that waits for a posted step, such as
	 * WaitConfirmMsgDialog, needs init first.
	 */
	static void post(Runnable r) {
		if (mainHandler != null) {
			mainHandler.post(r);
		}
	}

	public static boolean isAdapterSupportBLE(Context context) {
		return BluetoothAdapter.getDefaultAdapter() != null
				&& context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	/**
	 * Scans for the BLE name leName (exact match, see LeScanDeviceTask, which also sets btDev).
	 * Returns 0 once found with its RSSI, -1 when the timeout passes (the scan is then stopped).
	 */
	public static int scanLeNameWithTimeout(String leName, int timeoutMillis) {
		// Both found values are reset to their not-found state, so a result left by an earlier
		// scan cannot end this loop at once.
		findLeName = leName;
		leFound = false;
		leRssi = NO_RSSI;
		btAdapt.startLeScan(LeUtils.mLeScanCallback);
		// Polled every 20 ms; with 5000 ms that is at most about 250 checks before the scan is
		// stopped.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			// LeScanDeviceTask sets the status before the RSSI, so wait for both.
			if (leFound && leRssi != NO_RSSI) {
				return 0;
			}
			sleep(20);
		}
		btAdapt.stopLeScan(LeUtils.mLeScanCallback);
		return -1;
	}

	public static void setLeFindStatus() {
		leFound = true;
	}

	public static void setLeFindRssi(int rssi) {
		leRssi = rssi;
	}

	/** RSSI (dBm) of the last scan match, -30000 when there is none. */
	public static int getLeFindRssi() {
		return leRssi;
	}

	/**
	 * GATT callback of one BLE connection: it finds the data characteristic, enables its
	 * notifications and queues every notified value for the link thread. An empty array in rx
	 * marks the end of the link.
	 */
	static final class LeLink extends BluetoothGattCallback {
		/**
		 * Filled by onCharacteristicChanged and onConnectionStateChange, and drained only by run()
		 * of the BtToyThread bound to this link.
		 */
		final BlockingQueue<byte[]> rx = new LinkedBlockingQueue<>();
		/**
		 * Released by the first of these: a failed discoverServices, a disconnect, discovery
		 * without a CCCD write, or the result of that write. Later countDowns do nothing.
		 */
		final CountDownLatch ready = new CountDownLatch(1);
		volatile BluetoothGatt gatt;
		/**
		 * Non-null once the data characteristic was found and its notifications were set up, or
		 * its CCCD could not be written; ConnectLeBYbtDevWithTimeout treats null as failure.
		 */
		volatile BluetoothGattCharacteristic ch;
		/**
		 * Holds the characteristic while the CCCD write is in flight; onDescriptorWrite moves it
		 * to ch only on GATT_SUCCESS.
		 */
		private BluetoothGattCharacteristic pending;

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				gatt = g;
				if (!g.discoverServices()) {
					// Discovery could not start, so no later callback would release the waiter; it
					// is released now with ch still null.
					ready.countDown();
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// END wakes a BtToyThread blocked on rx.take, so that it ends; the countDown stops
				// a connect attempt from waiting out its whole timeout.
				rx.offer(BtToyThread.END);
				ready.countDown();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			BluetoothGattService s = g.getService(LE_SERVICE_UUID);
			BluetoothGattCharacteristic c = s == null ? null : s.getCharacteristic(LE_CHAR_UUID);
			if (c != null) {
				g.setCharacteristicNotification(c, true);
				// A real device sends notifications only once its CCCD is written.
				// The stack may answer onDescriptorWrite inside writeDescriptor, so pending is set first.
				BluetoothGattDescriptor d = c.getDescriptor(CCCD_UUID);
				pending = c;
				if (d != null && d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) && g.writeDescriptor(d)) {
					return;
				}
				// With no CCCD, or a write that did not start, the characteristic is used anyway
				// and the latch is released here instead of in onDescriptorWrite.
				ch = c;
			}
			ready.countDown();
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				ch = pending;
			}
			ready.countDown();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
			byte[] v = c.getValue();
			if (v != null && v.length > 0) {
				// Empty values are skipped because an empty array means END to run(). The clone
				// keeps the queued bytes from being replaced when write() later calls setValue on
				// this same characteristic object.
				rx.offer(v.clone());
			}
		}
	}

	/**
	 * Connects GATT to btDev (left by the scan) and enables the data notifications. Returns 0
	 * with mLeConnected set, or -1 after closing the attempt.
	 */
	public static int ConnectLeBYbtDevWithTimeout(Context context, int timeoutMillis) {
		// Cleared first, so every failure path leaves the flag false.
		mLeConnected = false;
		if (btDev == null) {
			return -1;
		}
		LeLink link = new LeLink();
		// The callbacks run on another thread and release link.ready; this thread only waits on
		// the latch.
		BluetoothGatt g = btDev.connectGatt(context, false, link, BluetoothDevice.TRANSPORT_LE);
		boolean done = false;
		try {
			// await returns false when timeoutMillis passes first; an interrupt leaves done false
			// and restores the interrupt flag.
			done = link.ready.await(timeoutMillis, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// A null ch covers a failed discovery, a missing service or characteristic, a failed CCCD
		// write and a disconnect during setup.
		if (!done || link.ch == null || g == null) {
			Log.e("BlUtils", "GATT connect failed");
			if (g != null) {
				g.disconnect();
				g.close();
			}
			return -1;
		}
		// Set here as well, since the callback sets gatt only when STATE_CONNECTED arrived.
		link.gatt = g;
		leLink = link;
		mLeConnected = true;
		return 0;
	}

	/**
	 * Makes a new, unstarted btToyThread on the GATT link when mLeConnected, else on btSocket.
	 */
	public static void ThreadBindSock(String category) {
		// Exactly one of socket and le is passed. A previous btToyThread is only replaced here;
		// its own run() checks BlUtils.btToyThread == this before it clears the shared flags.
		btToyThread = new BtToyThread(category, mLeConnected ? null : btSocket, mLeConnected ? leLink : null);
	}

	public static void EnableTimeoutMonitor(Context context, int timeoutMillis) {
		// The timestamp is set to now before the monitor thread starts, so a reading taken right
		// after the start gives this moment and not the last frame of an earlier link.
		SetLastReceiveTimesTamp(System.currentTimeMillis());
		new Thread(new EnableTimeoutMonitor(timeoutMillis, context)).start();
	}

	public static synchronized long GetLastReceiveTimesTamp() {
		return lastReceive;
	}

	static synchronized void SetLastReceiveTimesTamp(long timesTamp) {
		lastReceive = timesTamp;
	}

	/**
	 * Shows an OK dialog with title and message on the UI thread and blocks until it is closed.
	 */
	public static void WaitConfirmMsgDialog(final Context context, final String title, final String message) {
		// Must be called off the main thread: the dialog is shown by a posted task, which could
		// never run while the main thread blocks in the loop below.
		final CountDownLatch closed = new CountDownLatch(1);
		post(() -> {
			try {
				new AlertDialog.Builder(context).setTitle(title).setMessage(message)
						.setPositiveButton(R.string.confirm, null)
						.setOnDismissListener(d -> closed.countDown())
						.show();
			} catch (RuntimeException e) {
				Log.e("BlUtils", "WaitConfirmMsgDialog", e);
				// The show failed, so the waiter is released and the caller does not block
				// forever.
				closed.countDown();
			}
		});
		// Interrupts are swallowed and the wait resumes, so only a dismissal or a failed show ends
		// it.
		while (closed.getCount() > 0) {
			try {
				closed.await();
			} catch (InterruptedException e) {
				// keep waiting for the user
			}
		}
	}

	public static int runUnlockCMD(Television tv) {
		return action(tv, 1, 1, BtTransfer.PLAIN_MS);
	}

	public static int runLockCMD(Television tv) {
		return action(tv, 2, 1, BtTransfer.PLAIN_MS);
	}

	/** The Trunk key. */
	public static int runUnlock2CMD(Television tv) {
		return action(tv, 3, 1, BtTransfer.PLAIN_MS);
	}

	public static int runR5AutounlockCMD500ms(Television tv) {
		return action(tv, 1, 5, BtTransfer.SHORT_MS);
	}

	public static int runR5LockCMD500ms(Television tv) {
		return action(tv, 2, 5, BtTransfer.SHORT_MS);
	}

	/**
	 * btToyThread is read once, so a concurrent ThreadBindSock cannot swap the link between the
	 * null check and the call; without a link the result is -1. Plain calls make one try of
	 * PLAIN_MS (2000 ms), and the R5 calls make up to 5 tries of SHORT_MS, at most 5 × 500 = 2500
	 * ms.
	 */
	private static int action(Television tv, int action, int tries, int timeoutMillis) {
		BtToyThread t = btToyThread;
		if (t == null) {
			return -1;
		}
		return t.transfer.action(tv.getAccountIdx(), tv.getAccountPassWD(), action, tries, timeoutMillis);
	}

	/**
	 * Scans for tv's BLE name until it is seen with |rssi| below rssiLimit; returns that RSSI, or
	 * -30000 after 5 s without such a sighting.
	 */
	public static int waitLeLessRssi(Context context, Television tv, int rssiLimit) {
		// The flag and the limit bracket this one scan and are cleared after it, whether or not
		// the device was found.
		checkRssiMode = true;
		checkRssiValue = rssiLimit;
		int rssi = scanLeNameWithTimeout(tv.getLeName(), 5000) == 0 ? getLeFindRssi() : NO_RSSI;
		checkRssiMode = false;
		return rssi;
	}

	/** BLE twin of LeftFragment's EDR auto unlock: unlocks once tv comes within rssiLimit. */
	public static int exeLeAutounlock(Context context, Television tv, int rssiLimit) {
		return leAutounlock(context, tv, rssiLimit, false);
	}

	/** As exeLeAutounlock, but opens the trunk. */
	public static int exeLeAutounlock2(Context context, Television tv, int rssiLimit) {
		return leAutounlock(context, tv, rssiLimit, true);
	}

	/**
	 * Indexed by the negated failure code: -1 gives ble_connect_failed, -2 gives
	 * authentication_failed and -3 gives command_write_failed. Slot 0 is never read, because
	 * success is handled before the lookup.
	 */
	private static final int[] FAIL_TEXT = { 0, R.string.ble_connect_failed, R.string.authentication_failed,
			R.string.command_write_failed };

	/**
	 * Loops while btAutoUnlockRun (cleared by the dialog's cancel listener or by success): scan,
	 * connect, authenticate, unlock, disconnect. Returns 0, or the last failure (-1 connect,
	 * -2 authentication, -3 command).
	 */
	private static int leAutounlock(final Context context, Television tv, int rssiLimit, boolean trunk) {
		// Set before the prompt is posted, so a cancel from the dialog, which clears the flag,
		// cannot be overwritten by a later set.
		btAutoUnlockRun = true;
		// Any current link is dropped first, so the GATT connect below starts from no link.
		dropLink(context);
		final String prompt = context.getString(R.string.autounlock_prompt2) + "\n"
				+ context.getString(R.string.autounlock_prompt3) + "\n";
		post(trunk ? new AutoUnlockPromptTaskAlt(context, prompt) : new AutoUnlockPromptTask(context, prompt));
		int ret = -1;
		while (btAutoUnlockRun) {
			checkRssiMode = true;
			checkRssiValue = rssiLimit;
			// A 5 s scan without a sighting just starts another round. The second test stops a
			// round whose scan succeeded after the user had already cancelled.
			if (scanLeNameWithTimeout(tv.getLeName(), 5000) != 0 || !btAutoUnlockRun) {
				continue;
			}
			ringMessage(context.getString(R.string.exec_autounlock));
			ret = leConnectAuth(context, tv, null);
			if (ret == 0) {
				// Any non-zero unlock result becomes -3; the link is then closed with cancel()
				// whether the unlock worked or not.
				ret = (trunk ? runUnlock2CMD(tv) : runUnlockCMD(tv)) == 0 ? 0 : -3;
				btToyThread.cancel();
			}
			if (ret == 0) {
				btAutoUnlockRun = false;
				post(() -> {
					ContentFragment.offLine(context);
					Toast.makeText(context, R.string.auto_unlock_success, Toast.LENGTH_SHORT).show();
					ringProgressDialog.dismiss();
				});
				break;
			}
			// For example, when authentication fails ret is -2, so FAIL_TEXT[2] is shown, the
			// prompt text is restored and the loop scans again while btAutoUnlockRun stays set.
			final int text = FAIL_TEXT[-ret];
			post(() -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show());
			ringMessage(prompt);
		}
		checkRssiMode = false;
		// After a user cancel this is the last failure, or -1 when no round got past the scan.
		return ret;
	}

	/** BLE twin of LeftFragment's exec_EdrLock: 0, -1 not found/connect failed, -2 authentication, -3 command. */
	public static int exeLeLock(final Context context, Television tv) {
		// Posts run in order on the main looper, so this show finishes before the dismiss posted
		// at the end reads ringProgressDialog.
		post(() -> {
			ringProgressDialog = ProgressDialog.show(context, context.getString(R.string.remote_locking),
					context.getString(R.string.ble_conntecting), true);
			ringProgressDialog.setCancelable(false);
		});
		dropLink(context);
		post(ContentFragment::TryConnectLine);
		int ret;
		int text;
		// A scan timeout is reported as ble_search_failed rather than FAIL_TEXT[1], although both
		// return -1.
		if (scanLeNameWithTimeout(tv.getLeName(), 5000) != 0) {
			ret = -1;
			text = R.string.ble_search_failed;
		} else {
			ret = leConnectAuth(context, tv, context.getString(R.string.ble_connect_success));
			if (ret == 0) {
				ret = runLockCMD(tv) == 0 ? 0 : -3;
				btToyThread.cancel();
			}
			text = ret == 0 ? R.string.lock_success : FAIL_TEXT[-ret];
		}
		final int shown = text;
		post(() -> {
			ringProgressDialog.dismiss();
			ContentFragment.offLine(context);
			Toast.makeText(context, shown, Toast.LENGTH_SHORT).show();
		});
		return ret;
	}

	/** Turns the adapter on if off and drops a link that is up, showing it offline. */
	private static void dropLink(final Context context) {
		// enable() only starts turning the adapter on and returns at once.
		if (btAdapt.getState() == BluetoothAdapter.STATE_OFF) {
			btAdapt.enable();
		}
		// Either flag means btToyThread holds a live link; cancel() sends DISCONNECT and clears
		// both flags.
		if (isBTConnected || mLeConnected) {
			btToyThread.cancel();
			post(() -> ContentFragment.offLine(context));
		}
	}

	/**
	 * Connects GATT to btDev, starts a link thread and authenticates with tv's account.
	 * Returns 0, -1 (connect failed) or -2 (authentication failed, link dropped).
	 */
	private static int leConnectAuth(Context context, Television tv, String connected) {
		// Allows 5 s for the connect and setup. A -1 leaves no GATT open, since
		// ConnectLeBYbtDevWithTimeout closes its own failed attempt.
		if (ConnectLeBYbtDevWithTimeout(context, 5000) != 0) {
			return -1;
		}
		if (connected != null) {
			ringMessage(connected);
		}
		ThreadBindSock(tv.getCategory());
		// The thread must run before Authentication: answers reach transfer only through run() and
		// feed(), so without it the request would wait out its 2000 ms.
		btToyThread.start();
		if (btToyThread.transfer.Authentication(tv.getAccountIdx(), tv.getAccountPassWD()) != 0) {
			btToyThread.cancel();
			return -2;
		}
		return 0;
	}

	private static void ringMessage(final String message) {
		post(() -> {
			// The dialog may not exist yet; the message is then dropped.
			if (ringProgressDialog != null) {
				ringProgressDialog.setMessage(message);
			}
		});
	}

	static void sleep(long millis) {
		try {
			// An interrupt is swallowed, and the flag that Thread.sleep cleared stays cleared, so
			// a sleep may end early; the callers recheck their deadline.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// the callers poll a deadline
		}
	}

	/** Set while a long-press menu is up, so that the click after the long click is ignored. */
	public static void setLongMenuFlag() {
		longMenuFlag = true;
	}

	public static void clrLongMenuFlag() {
		longMenuFlag = false;
	}

	public static boolean getLongMenuFlag() {
		return longMenuFlag;
	}

	public static int dip2px(Context context, float dpValue) {
		return DipAndPxUtil.dipToPx(context, dpValue);
	}

	/** Stored picture numbers are the resource ids themselves, so both mappings are the identity. */
	public static int newToOld(int newResId) {
		return newResId;
	}

	public static int oldToNew(int oldId) {
		return oldId;
	}
}
