/*
 * Drives MainActivity's long-press menu against DeviceStandIn devices and checks each entry that
 * depends on how near the device is: the signal bar in StatusActivity, auto-unlock, its trunk
 * variant, lock and auto mode. Each test stores devices and starts their watcher threads through
 * TestSupport, opens MainActivity lazily in longPress, taps a menu entry, then polls with waitFor,
 * which idles the main looper while worker threads talk to the devices. Assertions read the
 * actions and ITDCL values the devices recorded, toasts through ShadowToast, and BlUtils's static
 * flags. setUp and tearDown reset that shared static state so that one test's link or loop does
 * not carry into the next.
 */
package com.valsavo.sdk;

import static com.valsavo.sdk.TestSupport.waitFor;
import static com.valsavo.sdk.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import com.valsavo.device.DeviceStandIn;
import com.valsavo.sdk.bluetooth.BlUtils;
import com.valsavo.sdk.entity.Television;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Jobs of the long-press menu that hang on the device's nearness: status bar, auto-unlock, lock, auto mode. */
@RunWith(RobolectricTestRunner.class)
public class NearJobsTest {

	/**
	 * Both serials begin with category 0031, so both devices serve BLE as well as classic. Whether
	 * the app treats a device as classic comes from the isBLE argument given to storeDevice, not
	 * from the serial.
	 */
	private static final String CLASSIC = "00310A1B2C3D4E5F12340101010101", BLE = "00311A2B3C4D5E6F56780101010101";
	/**
	 * Created by the first longPress and reused by later ones in the same test;
	 * statusBarStartsDiscoveryOnceTheAdapterIsOn sets it itself before calling longPress.
	 */
	private MainActivity main;

	@Before
	public void setUp() {
		// Runs before any device is stored, so the database singletons already point at this
		// test's empty database when storeDevice inserts.
		TestSupport.fresh();
	}

	@After
	public void tearDown() {
		TestSupport.tearDown();
	}

	/** A stored device of category 0031 (three keys) with its stand-in. */
	private DeviceStandIn device(String name, String serial, int isBLE) {
		// The device's watcher thread is running before its row exists, so it can answer as soon
		// as the activity lists it.
		DeviceStandIn d = TestSupport.device(serial);
		TestSupport.storeDevice(name, serial, isBLE);
		return d;
	}

	/** Long-presses the device's row in the left list and taps an entry of its menu. */
	private void longPress(String name, int entry) {
		if (main == null) {
			main = Robolectric.setupActivity(MainActivity.class);
		}
		ListView list = main.findViewById(android.R.id.list);
		// Lets the list fill from the database before its rows are read.
		shadowOf(Looper.getMainLooper()).idle();
		int pos = 0;
		// The loop has no bound, so the name must belong to a stored device.
		while (!name.equals(((Television) list.getAdapter().getItem(pos)).getName())) {
			pos++;
		}
		// Calls the listener directly with a freshly made row view, passing the position as the
		// row id.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(pos, null, list), pos, pos);
		// The menu is taken to be the latest dialog, so the entry id must be one of that
		// long-press menu's views.
		ShadowDialog.getLatestDialog().findViewById(entry).performClick();
		// Runs what the click posted to the main looper before the caller starts waiting.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean promptUp() {
		// True only while BlUtils's shared progress dialog exists and is showing; the tests treat
		// it as the prompt that a long-press job keeps open while it works.
		return BlUtils.ringProgressDialog != null && BlUtils.ringProgressDialog.isShowing();
	}

	private static boolean discoveryReceiver() {
		// True while some registered receiver would still get ACTION_FOUND, that is, while a job
		// still listens to discovery results.
		return shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND));
	}

	private static void waitBar(ImageView bar, int single) {
		// Compares the resource id the bar's background was created from, so the bar counts as set
		// only when its background comes from that drawable.
		waitFor("signal bar " + single, 15000, () -> bar.getBackground() != null
				&& shadowOf(bar.getBackground()).getCreatedFromResId() == single);
	}

	private ActivityController<StatusActivity> status(String name) {
		longPress(name, R.id.left_view_status);
		// Builds StatusActivity from the intent that MainActivity started for the status entry,
		// because Robolectric does not launch started activities by itself.
		return Robolectric.buildActivity(StatusActivity.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	@Test
	public void statusBarFollowsTheSignal() throws Exception {
		// Door is stored as classic and Car as BLE. The RSSI values pick the expected drawables: a
		// classic -70 dBm shows single3 and -50 shows single5, while a BLE -80 shows single2.
		DeviceStandIn door = device("Door", CLASSIC, 0), car = device("Car", BLE, 1);
		door.setRssi(-70);
		car.setRssi(-80);
		// Classic: discovery answers set the bar; 20 s without one empty it.
		ActivityController<StatusActivity> c = status("Door");
		ImageView bar = c.get().findViewById(R.id.status);
		waitBar(bar, R.drawable.single3);
		door.setRssi(-50);
		waitBar(bar, R.drawable.single5);
		// Out of reach, the door stops answering discovery, so no new answer refreshes the
		// timestamp.
		door.setInReach(false);
		StatusActivity screen = c.get();
		// Sets the timestamp back on every poll, not only once, so whatever check StatusActivity
		// makes next sees 20 s of silence.
		TestSupport.waitFor("the empty bar", 15000, () -> {
			screen.SetLastSingnalTimesTamp(System.currentTimeMillis() - 20000); // as if 20 s passed unseen
			return R.drawable.single0 == shadowOf(screen.findViewById(R.id.status).getBackground()).getCreatedFromResId();
		});
		// Finishes the first screen before the second opens, so only one StatusActivity is running
		// at a time.
		c.pause().stop().destroy();
		// BLE: each scan sets the bar; a scan that misses the device empties it.
		c = status("Car");
		bar = c.get().findViewById(R.id.status);
		waitBar(bar, R.drawable.single2);
		// Out of reach, the car stops advertising, so the next scan misses it.
		car.setInReach(false);
		waitBar(bar, R.drawable.single0);
		c.pause().stop().destroy();
	}

	/** An adapter as a real one: on a while after enable(), and discovering only when on. */
	@Implements(BluetoothAdapter.class)
	public static class SlowAdapter extends ShadowBluetoothAdapter {
		/**
		 * Moves only to TURNING_ON and never reaches ON; the test sets ON itself.
		 */
		@Implementation
		protected boolean enable() {
			setState(BluetoothAdapter.STATE_TURNING_ON);
			return true;
		}

		@Implementation
		protected boolean startDiscovery() {
			// A discovery asked for while the adapter is not ON fails and leaves isDiscovering
			// false.
			return getState() == BluetoothAdapter.STATE_ON && super.startDiscovery();
		}
	}

	@Test
	@Config(shadows = SlowAdapter.class)
	public void statusBarStartsDiscoveryOnceTheAdapterIsOn() {
		device("Door", CLASSIC, 0).setRssi(-70);
		main = Robolectric.setupActivity(MainActivity.class);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Switched off after MainActivity came up, so StatusActivity opens with the adapter off.
		shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF); // switched off meanwhile
		ActivityController<StatusActivity> c = status("Door");
		assertFalse(adapter.isDiscovering());
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		// Sent by hand so that StatusActivity hears that the adapter came on.
		main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		waitBar(c.get().findViewById(R.id.status), R.drawable.single3);
		c.pause().stop().destroy();
	}

	/** Runs the long-press entry on the device; waits for its toast, the one action the device was told, and the prompt to close with the link dropped. */
	private void ends(String name, DeviceStandIn d, int entry, int toast, String action) {
		// Clears earlier toasts so that waitForToast cannot match one left by an earlier call in
		// the same test.
		ShadowToast.reset();
		longPress(name, entry);
		waitForToast(toast, 10000);
		// The device's actions list is never cleared, so ends works only on a device that has been
		// told nothing yet. Any repeated or extra command fails this check.
		assertEquals(Arrays.asList(action), d.actions);
		waitFor("the prompt to close", 5000, () -> !promptUp() && !BlUtils.isBTConnected && !BlUtils.mLeConnected);
	}

	@Test
	public void autoUnlockWhenNear() {
		DeviceStandIn door = device("Door", CLASSIC, 0), car = device("Car", BLE, 1);
		// BLE, the car away: cancelling the prompt stops the wait, so its coming near unlocks nothing.
		car.setInReach(false);
		longPress("Car", R.id.left_view_autounlock);
		// checkRssiMode set together with the prompt means the job is waiting for the device to
		// come near.
		waitFor("the prompt", 5000, () -> promptUp() && BlUtils.checkRssiMode);
		BlUtils.ringProgressDialog.cancel();
		waitForToast(R.string.cancel_auto_unlock, 5000);
		// Brought back only after the cancel, so any unlock from here on would come from a wait
		// that should have ended.
		car.setInReach(true);
		waitFor("the wait to end", 8000, () -> !BlUtils.checkRssiMode);
		assertTrue(car.actions.isEmpty());
		// Classic: the door is found by discovery, unlocked, the link dropped.
		ends("Door", door, R.id.left_view_autounlock, R.string.auto_unlock_success, "unlock");
		// BLE, the car near.
		ends("Car", car, R.id.left_view_autounlock, R.string.auto_unlock_success, "unlock");
		// The auto-unlock loop flag is off once both runs have finished.
		assertFalse(BlUtils.btAutoUnlockRun);
	}

	@Test
	public void autoUnlock2OpensTheTrunk() {
		DeviceStandIn door = device("Door", CLASSIC, 0), car = device("Car", BLE, 1);
		ends("Door", door, R.id.left_view_autounlock2, R.string.auto_unlock_success, "trunk");
		ends("Car", car, R.id.left_view_autounlock2, R.string.auto_unlock_success, "trunk");
	}

	@Test
	public void lockLocks() {
		DeviceStandIn door = device("Door", CLASSIC, 0), car = device("Car", BLE, 1);
		ends("Door", door, R.id.left_view_lock, R.string.lock_success, "lock");
		ends("Car", car, R.id.left_view_lock, R.string.lock_success, "lock");
	}

	@Test
	public void autoModeClassic() {
		DeviceStandIn door = device("Door", CLASSIC, 0);
		door.setRssi(-60);
		longPress("Door", R.id.left_view_automode);
		waitForToast(R.string.auto_unlock_success, 10000);
		assertEquals(Arrays.asList("unlock"), door.actions);
		// On entry, auto mode sent the device ITDCL values of 2000 and 500; after the lock the
		// second one is 0.
		assertEquals(Arrays.asList(2000, 500), Arrays.asList(door.itdclA, door.itdclB));
		door.setRssi(-85); // walking away
		waitForToast(R.string.lock_success, 10000);
		assertEquals(Arrays.asList("unlock", "lock"), door.actions);
		assertEquals(0, door.itdclB);
		BlUtils.ringProgressDialog.cancel();
		waitForToast(R.string.cancel_automode, 5000);
		// Cancelling unregisters the discovery receiver that auto mode used.
		assertFalse(discoveryReceiver());
		// Cancelling turns the timed feature off, says so and frees the link.
		waitForToast(R.string.disconnected, 5000);
		waitFor("the link to drop", 5000, () -> !BlUtils.isBTConnected && !BlUtils.btSocket.isConnected() && !promptUp());
		assertEquals(Arrays.asList(0, 0), Arrays.asList(door.itdclA, door.itdclB));
		// device_loss must not be shown, because the link dropped on the cancel and the device was
		// not lost.
		assertFalse(ShadowToast.showedToast(main.getString(R.string.device_loss)));
	}

	@Test
	public void autoModeBle() throws Exception {
		DeviceStandIn car = device("Car", BLE, 1);
		car.setRssi(-60);
		longPress("Car", R.id.left_view_automode);
		waitForToast(R.string.auto_unlock_success, 10000);
		assertEquals(Arrays.asList("unlock"), car.actions);
		assertEquals(Arrays.asList(2000, 500), Arrays.asList(car.itdclA, car.itdclB));
		car.setRssi(-90); // walking away
		waitForToast(R.string.lock_success, 10000);
		assertEquals(Arrays.asList("unlock", "lock"), car.actions);
		assertEquals(0, car.itdclB);
		// Cancelling while linked frees the link and the receiver that auto mode registered.
		BlUtils.ringProgressDialog.cancel();
		waitForToast(R.string.cancel_automode, 5000);
		assertFalse(discoveryReceiver());
		waitForToast(R.string.disconnected, 5000);
		// The BLE link counts as gone once the LE flag is clear and the link thread has ended.
		waitFor("the link to drop", 5000, () -> !BlUtils.mLeConnected && !BlUtils.btToyThread.isAlive() && !promptUp());
		assertFalse(ShadowToast.showedToast(main.getString(R.string.device_loss)));
		// Started with the car away and cancelled: the wait ends and its coming near links nothing.
		car.setInReach(false);
		car.setRssi(-60);
		longPress("Car", R.id.left_view_automode);
		waitFor("the prompt", 5000, () -> promptUp() && BlUtils.checkRssiMode);
		BlUtils.ringProgressDialog.cancel();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Waits until no LE scan callback is registered, so the car's advertisements reach nobody
		// when it comes back.
		waitFor("the scan to end", 8000, () -> shadowOf(adapter).getLeScanCallbacks().isEmpty());
		car.setInReach(true);
		// Gives the device's watcher time to advertise, and the app time to react if it were still
		// listening.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(BlUtils.mLeConnected);
		// Still only the unlock and lock from the first run.
		assertEquals(2, car.actions.size());
	}
}
