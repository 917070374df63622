/*
 * Holds the steps that every Robolectric test here repeats: clearing the static singletons and
 * BlUtils link flags that survive between tests in one JVM, storing a device row, starting
 * DeviceStandIn watchers, and polling for a condition while background threads run. fresh()
 * belongs in @Before and tearDown() in @After. STARTED ties the devices started by device() to the
 * tearDown() that stops them.
 */
package com.valsavo.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.valsavo.device.DeviceStandIn;
import com.valsavo.sdk.bluetooth.BlUtils;
import com.valsavo.sdk.database.DbHelper;
import com.valsavo.sdk.database.KeyUtils;
import com.valsavo.sdk.database.TVUtils;
import com.valsavo.sdk.database.UserUtils;
import com.valsavo.sdk.entity.Television;
import com.valsavo.sdk.manager.TVManager;
import com.valsavo.sdk.manager.UserManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared steps of the tests: a fresh Bluetooth state, stored devices and waiting on worker threads. */
public final class TestSupport {

	/**
	 * Must equal the password DeviceStandIn keeps in slot 0, or stored devices would fail
	 * authentication. storeDevice stores a clone, so a test that changes its Television cannot
	 * alter this array.
	 */
	public static final byte[] FACTORY_PWD = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16};

	/**
	 * Filled by device() and emptied by tearDown(). It is static, so a test that skips tearDown
	 * leaves its devices running for the next test.
	 */
	private static final List<DeviceStandIn> STARTED = new ArrayList<>();

	private TestSupport() {
	}

	/**
	 * A fresh start, as a new process has it: the adapter on, no link state of an earlier test, no
	 * chosen device and the database singletons on this test's empty database.
	 */
	public static void fresh() {
		// Clears each class's static field named instance by reflection, so the next use builds it
		// again on the current test's database.
		for (Class<?> c : new Class<?>[] {TVManager.class, UserManager.class, TVUtils.class, UserUtils.class, KeyUtils.class}) {
			ReflectionHelpers.setStaticField(c, "instance", null);
		}
		DbHelper.instanceDbHelper = null;
		BlUtils.byteOutputState = 0;
		resetBluetooth();
	}

	/** Adapter on and the static link state of an earlier test cleared. */
	public static void resetBluetooth() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Puts the shadow adapter in the ON state, so tests start as if Bluetooth were enabled.
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		// BlUtils keeps its own adapter reference; pointing it at the default adapter lets app
		// code and the test shadows share one adapter.
		BlUtils.btAdapt = adapter;
		BlUtils.btToyThread = null;
		BlUtils.btSocket = null;
		BlUtils.btDev = null;
		BlUtils.isBTConnected = false;
		BlUtils.mLeConnected = false;
		BlUtils.btAutoUnlockRun = false;
		BlUtils.isRunAutoMode = false;
		BlUtils.checkRssiMode = false;
		BlUtils.clrLongMenuFlag();
	}

	/** Stores a device with the factory account, as AddTVActivity saves one that needs no pairing. */
	public static Television storeDevice(String name, String serial, int isBLE) {
		Television tv = new Television();
		tv.setId(name);
		tv.setName(name);
		tv.setType(serial);
		// The image is stored as the drawable's resource id in text form.
		tv.setImg(String.valueOf(R.drawable.door));
		tv.setIsBLE(isBLE);
		tv.setAccountIdx(0);
		tv.setAccountPassWD(FACTORY_PWD.clone());
		TVUtils.newInstance(RuntimeEnvironment.getApplication()).insert(tv);
		return tv;
	}

	/** A started device stand-in for the serial; tearDown() stops it. */
	public static DeviceStandIn device(String serial) {
		DeviceStandIn d = new DeviceStandIn(RuntimeEnvironment.getApplication(), serial);
		d.start();
		STARTED.add(d);
		return d;
	}

	/**
	 * Ends what a test left running: the auto-unlock and auto-mode loops, the link and every
	 * stand-in it started (a running one would answer the next test's socket).
	 */
	public static void tearDown() {
		BlUtils.isRunAutoMode = false;
		BlUtils.btAutoUnlockRun = false;
		if (BlUtils.btToyThread != null) {
			BlUtils.btToyThread.cancel();
		}
		for (DeviceStandIn d : STARTED) {
			d.stop();
		}
		STARTED.clear();
	}

	/** Idles the main looper until the condition holds; fails after ms. */
	public static void waitFor(String what, long ms, BooleanSupplier cond) {
		// Deadline in wall-clock time. On each pass the condition is tested before the deadline,
		// so even 0 ms gives one check.
		long end = System.currentTimeMillis() + ms;
		while (true) {
			// Idles first, because the main thread is the one polling and nothing posted to the
			// main looper by worker threads would run otherwise.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				// The short sleep between passes gives worker threads time to progress.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until the text was toasted. */
	public static void waitForToast(int stringId, long ms) {
		String text = RuntimeEnvironment.getApplication().getString(stringId);
		// Matches by text, so any toast with this string since the last ShadowToast.reset counts,
		// including one shown before this call.
		waitFor("toast " + text, ms, () -> ShadowToast.showedToast(text));
	}

	/** A finger's touch event on the view; a tap's events reach a view only while it is clickable. */
	public static void touch(View v, int action) {
		// Downtime, event time and meta state are all 0, and the touch point is at 10,10 in the
		// view's coordinates.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
	}

	/** Clicks row `position` of a list, as a tap does. */
	public static void clickRow(ListView list, int position) {
		// Idles first so the adapter has its rows, then passes the list's own id for the row.
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
	}
}
