/*
 * Robolectric tests that run MainActivity against DeviceStandIn devices started by
 * TestSupport.device and watch the link through three signs: the online label, the BlUtils
 * connection flags, and the outputs or actions the device records. select stores a device and its
 * keys, selects its row and blocks in waitOnline until the link is up, so every test starts
 * connected. devices keeps each DeviceStandIn in the order select made them, so a test can reach
 * the one it just added. Waits poll with timeouts because the link runs on other threads, and
 * tearDown passes cleanup to TestSupport after every test.
 */
package com.valsavo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valsavo.device.DeviceStandIn;
import com.valsavo.sdk.bluetooth.BlUtils;
import com.valsavo.sdk.database.KeyUtils;
import com.valsavo.sdk.entity.Key;
import com.valsavo.sdk.entity.Television;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Device jobs of the main screen: the line button, the runtime keys and leaving with Bluetooth restored. */
@RunWith(RobolectricTestRunner.class)
public class DeviceKeysTest {

	/**
	 * Two device serials, used only as given: SHUTTER is stored as a classic device and CAR as a
	 * BLE device in these tests.
	 */
	private static final String SHUTTER = "00010A1B2C3D4E5F12340101010101", CAR = "00311A2B3C4D5E6F56780101010101";
	/**
	 * Filled by select in call order: index 0 is the first selected device and the last index is
	 * the most recent.
	 */
	private final List<DeviceStandIn> devices = new ArrayList<>();

	@Before
	public void setUp() {
		TestSupport.fresh();
	}

	@After
	public void tearDown() {
		TestSupport.tearDown();
	}

	/** Stores the device with runtime keys as AddTVActivity's save does, brings up its stand-in, selects it and waits for the link. */
	private MainActivity select(String serial, int isBLE, String... keys) {
		// Passing the serial as the first argument also makes it the device's name, which the row
		// search below matches on.
		Television tv = TestSupport.storeDevice(serial, serial, isBLE);
		for (int i = 0; i < keys.length; i++) {
			Key key = new Key();
			// Keys get ids 1000, 1001, 1002 and tops 0, 100, 200 in argument order, all at size
			// 100 and type 1.
			key.setKeyId(String.valueOf(1000 + i));
			key.setName(keys[i]);
			key.setSize(100);
			key.setTop(100 * i);
			key.setType(1);
			key.setTvId(tv.getId());
			KeyUtils.newInstance(RuntimeEnvironment.getApplication()).insert(key);
		}
		// The device is brought up before MainActivity starts, so it is there when the row click
		// tries to connect.
		devices.add(TestSupport.device(serial));
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ListView list = activity.findViewById(android.R.id.list);
		int row = 0;
		// The line-button test stores both devices, so the row is found by name instead of being
		// taken as 0; if no row matches, getItem past the end fails the test.
		while (!serial.equals(((Television) list.getAdapter().getItem(row)).getName())) {
			row++;
		}
		TestSupport.clickRow(list, row);
		// Blocks until linked, so every caller starts from a connected device.
		waitOnline(activity, true);
		return activity;
	}

	private static void waitOnline(MainActivity activity, boolean on) {
		TextView online = activity.findViewById(R.id.online);
		// Both signs must agree: the label's tag and either BlUtils flag, classic or BLE, must
		// match on, and the 20-second limit leaves time for the link to come up on its own
		// threads.
		TestSupport.waitFor(on ? "online" : "offline", 20000, () -> (on ? "ON" : "OFF").equals(online.getTag())
				&& (BlUtils.isBTConnected || BlUtils.mLeConnected) == on);
		assertEquals(activity.getString(on ? R.string.connect : R.string.disconnect), online.getText().toString());
		// ARGB values: the same green JoinedPartsTest builds from #21AE52 when online, and opaque
		// red when offline.
		assertEquals(on ? 0xFF21AE52 : 0xFFFF0000, ((ColorDrawable) online.getBackground()).getColor());
	}

	/** The runtime key view named name. */
	private static View key(MainActivity activity, String name) {
		ViewGroup keys = activity.findViewById(R.id.key_layout);
		// The search runs from the last child back, so if two views carry the same text, the one
		// added last is returned.
		for (int i = keys.getChildCount() - 1; i >= 0; i--) {
			View v = keys.getChildAt(i);
			if (v instanceof TextView && name.contentEquals(((TextView) v).getText())) {
				return v;
			}
		}
		throw new AssertionError("no key " + name);
	}

	private static int background(View v) {
		// The main looper is idled first, so a background change posted from the touch handler is
		// applied before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void lineButtonConnectsAndDisconnectsOverClassicAndBle() {
		for (String serial : new String[] {SHUTTER, CAR}) {
			// CAR is stored as BLE (1) and SHUTTER as classic (0), so both link kinds go through
			// the same steps.
			MainActivity activity = select(serial, serial.equals(CAR) ? 1 : 0);
			DeviceStandIn device = devices.get(devices.size() - 1);
			View line = activity.findViewById(R.id.line);
			line.performClick();
			waitOnline(activity, false);
			TestSupport.waitForToast(R.string.disconnected, 5000);
			// Set while disconnected, so the value read back after reconnecting must come over the
			// new link.
			device.output = 0x05;
			// Old toasts are cleared, so the success toast awaited next cannot be matched by one
			// from before.
			ShadowToast.reset();
			// Waits until the line button accepts clicks again after the disconnect.
			TestSupport.waitFor("the line button enabled", 5000, line::isClickable);
			line.performClick();
			waitOnline(activity, true);
			TestSupport.waitForToast(serial.equals(CAR) ? R.string.ble_connect_success : R.string.remote_connect_success, 5000);
			TestSupport.waitFor("the outputs read", 5000, () -> BlUtils.byteOutputState == 0x05);
			// This round is taken down completely (link thread, device, activity and Bluetooth
			// state) before the next serial starts.
			BlUtils.btToyThread.cancel();
			device.stop();
			activity.finish();
			TestSupport.resetBluetooth();
		}
	}

	@Test
	public void shutterKeysSetTheOutputWhileHeldAndSayNotConnectedWithoutLink() {
		MainActivity activity = select(SHUTTER, 0, "UP", "STOP", "DOWN");
		DeviceStandIn device = devices.get(0);
		int[] focus = {R.drawable.shutter_up_focus, R.drawable.shutter_stop_focus, R.drawable.shutter_down_focus};
		int[] idle = {R.drawable.shutter_up_default, R.drawable.shutter_stop_default, R.drawable.shutter_down_default};
		String[] names = {"UP", "STOP", "DOWN"};
		for (int i = 0; i < 3; i++) {
			View v = key(activity, names[i]);
			// Key i drives output bit i: UP sets 1, STOP sets 2, DOWN sets 4, and each release
			// must clear the output back to 0.
			int bit = 1 << i;
			TestSupport.touch(v, MotionEvent.ACTION_DOWN);
			TestSupport.waitFor(names[i] + " output set", 10000, () -> device.output == bit);
			assertEquals(focus[i], background(v));
			TestSupport.touch(v, MotionEvent.ACTION_UP);
			TestSupport.waitFor(names[i] + " output cleared", 10000, () -> device.output == 0);
			assertEquals(idle[i], background(v));
		}
		// With the line down, a key press must not reach the device: the not_connect toast shows
		// and the output stays 0.
		activity.findViewById(R.id.line).performClick();
		waitOnline(activity, false);
		ShadowToast.reset();
		TestSupport.touch(key(activity, "UP"), MotionEvent.ACTION_DOWN);
		TestSupport.waitForToast(R.string.not_connect, 5000);
		assertEquals(0, device.output);
	}

	@Test
	public void carKeysSendTheirCommands() {
		MainActivity activity = select(CAR, 1, "UnLock", "Lock", "Trunk");
		DeviceStandIn device = devices.get(0);
		String[] names = {"UnLock", "Lock", "Trunk"};
		int[] idle = {R.drawable.unlock_default, R.drawable.lock_default, R.drawable.trunk_default};
		for (int i = 0; i < 3; i++) {
			View v = key(activity, names[i]);
			// Copied into effectively final locals for the lambdas; told is how many actions the
			// device should hold after this press, from 1 to 3.
			int told = i + 1, image = idle[i];
			TestSupport.touch(v, MotionEvent.ACTION_DOWN);
			TestSupport.waitFor(names[i] + " told", 10000, () -> device.actions.size() == told);
			TestSupport.touch(v, MotionEvent.ACTION_UP);
			// The release is awaited through the background returning to its default image,
			// because no output is checked for the car.
			TestSupport.waitFor(names[i] + " released", 5000, () -> background(v) == image);
		}
		// Actions are recorded in press order, one lowercase name per press.
		assertEquals(Arrays.asList("unlock", "lock", "trunk"), device.actions);
	}

	@Test
	public void backAndExitTurnBluetoothOffAgainWhenItWasOff() {
		// Each round starts with the adapter off; MainActivity turns it on at start, shows
		// enable_bluetooth, and must turn it off again on leave.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// true leaves with the back key; false leaves through the exit button in the right-hand
		// menu that situation_layout opens.
		for (boolean back : new boolean[] {true, false}) {
			shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
			MainActivity activity = Robolectric.setupActivity(MainActivity.class);
			assertEquals(BluetoothAdapter.STATE_ON, adapter.getState());
			TestSupport.waitForToast(R.string.enable_bluetooth, 5000);
			if (back) {
				// The first back press shows no dialog and only hides the online layout.
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				assertEquals(View.INVISIBLE, activity.findViewById(R.id.onlineLayout).getVisibility());
				assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
				// A second down/up pair brings up the exit dialog rather than finishing the
				// activity.
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				assertFalse(activity.isFinishing()); // the exit dialog asks first
			} else {
				activity.findViewById(R.id.situation_layout).performClick();
				activity.findViewById(R.id.exit).performClick();
			}
			// Idles the looper so the exit dialog is showing before its ok button is clicked.
			shadowOf(Looper.getMainLooper()).idle();
			ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
			TestSupport.waitForToast(R.string.restore_bluetooth_status, 5000);
			// Confirming restores the adapter to off and kills the process; for the back path the
			// activity must also be finishing.
			assertEquals(BluetoothAdapter.STATE_OFF, adapter.getState());
			assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()) && (activity.isFinishing() || !back));
			// Cleared together with the toasts, so the second round's checks see only its own kill
			// and toast.
			ShadowProcess.clearKilledProcesses();
			ShadowToast.reset();
		}
	}
}
