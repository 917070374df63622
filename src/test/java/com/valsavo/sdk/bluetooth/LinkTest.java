/*
 * Checks the app's Bluetooth link end to end against DeviceStandIn devices. Selecting a row in
 * MainActivity's list connects, authenticates and updates the online label, while failures, a
 * silent link and cancels end with both link flags down. Some tests go through the screen; others
 * build a classic link directly with openClassic and call BtTransfer methods, which the device
 * answers from its own state. setUp clears shared state with TestSupport.fresh before BlUtils.init
 * runs on the application.
 */
package com.valsavo.sdk.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.valsavo.device.DeviceStandIn;
import com.valsavo.sdk.MainActivity;
import com.valsavo.sdk.R;
import com.valsavo.sdk.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;


/** The Bluetooth link: selecting a device in the left list, its failures, the timeout, and the core rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {

	/**
	 * CLASSIC begins with category 0001 and BLE with 0031; select stores a device as BLE only when
	 * its serial is the BLE one.
	 */
	private static final String CLASSIC = "00010A1B2C3D4E5F12340101010101", BLE = "00311A2B3C4D5E6F56780101010101";
	private MainActivity activity;

	@Before
	public void setUp() {
		TestSupport.fresh();
		BlUtils.init(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		TestSupport.tearDown();
	}

	/** Stores the device, opens MainActivity and taps the device in the left list. */
	private void select(DeviceStandIn d) {
		TestSupport.storeDevice("Dev", d.serial, d.serial.equals(BLE) ? 1 : 0);
		activity = Robolectric.setupActivity(MainActivity.class);
		// The device is the only stored row, so it is row 0.
		TestSupport.clickRow((ListView) activity.findViewById(android.R.id.list), 0);
	}

	/** The device takes a command that needs an authenticated link (ITDCL off) once the app authenticated. */
	public static void waitAuthenticated(DeviceStandIn d) {
		// The device refuses ITDCL on a link that has not authenticated, so a 0 result shows that
		// the app has authenticated. Each poll sends the device a real ITDCL command.
		TestSupport.waitFor("authenticated link", 20000, () -> BlUtils.btToyThread != null
				&& BlUtils.btToyThread.transfer.r5ITDCL500ms(d.category, 0, 0) == 0);
		shadowOf(Looper.getMainLooper()).idle(); // what was posted before the authentication
	}

	private void assertLabel(boolean on) {
		TextView online = activity.findViewById(R.id.online);
		// The label's tag, text and background colour must all agree with the link state.
		assertEquals(on ? "ON" : "OFF", online.getTag());
		assertEquals(activity.getString(on ? R.string.connect : R.string.disconnect), online.getText().toString());
		assertEquals(on ? Color.parseColor("#21AE52") : Color.RED, ((ColorDrawable) online.getBackground()).getColor());
	}

	private static void assertDown() {
		assertFalse(BlUtils.isBTConnected);
		assertFalse(BlUtils.mLeConnected);
	}

	/** A classic link made as the callers make it, without a screen. */
	private static BtToyThread openClassic(DeviceStandIn d) throws Exception {
		// Follows the callers' order. btDev is set first because DeviceStandIn falls back to it to
		// match a socket to its MAC, and it takes up a socket only once BlUtils.btSocket is
		// connected.
		BlUtils.btDev = d.device;
		BlUtils.btSocket = d.device.createRfcommSocketToServiceRecord(BlUtils.SPP_UUID);
		BlUtils.btSocket.connect();
		BlUtils.isBTConnected = true;
		BlUtils.ThreadBindSock(d.category);
		BlUtils.btToyThread.start();
		return BlUtils.btToyThread;
	}

	@Test
	public void classicDeviceConnectsAuthenticatesAndShowsOnline() {
		DeviceStandIn d = TestSupport.device(CLASSIC);
		select(d);
		TestSupport.waitForToast(R.string.remote_connect_success, 20000);
		waitAuthenticated(d);
		assertTrue(BlUtils.isBTConnected);
		// The device is not paired: the password went over an authenticated, encrypted socket.
		assertTrue(ReflectionHelpers.<Boolean>getField(BlUtils.btSocket, "mAuth") && ReflectionHelpers.<Boolean>getField(BlUtils.btSocket, "mEncrypt"));
		assertLabel(true);
	}

	@Test
	public void bleDeviceConnectsAuthenticatesAndShowsOnline() {
		DeviceStandIn d = TestSupport.device(BLE);
		select(d);
		TestSupport.waitForToast(R.string.ble_connect_success, 20000);
		waitAuthenticated(d);
		assertTrue(BlUtils.mLeConnected);
		assertLabel(true);
	}

	@Test
	public void wrongPasswordShowsAuthenticationFailedAndOffline() {
		DeviceStandIn d = TestSupport.device(CLASSIC);
		// Changing one byte of the device's slot-0 password makes the stored factory password
		// wrong.
		d.password[0][15] = 0x77;
		select(d);
		TestSupport.waitForToast(R.string.authentication_failed, 20000);
		assertLabel(false);
		assertDown();
	}

	@Test
	public void bleDeviceOutOfReachShowsSearchFailed() {
		DeviceStandIn d = TestSupport.device(BLE);
		// Out of reach, the device does not advertise, so the BLE search never finds it.
		d.setInReach(false);
		select(d);
		TestSupport.waitForToast(R.string.ble_search_failed, 20000);
		assertLabel(false);
		assertDown();
	}

	@Test
	public void silentLinkDropsAfterItsTimeout() {
		DeviceStandIn d = TestSupport.device(CLASSIC);
		select(d);
		waitAuthenticated(d);
		// Put out of reach before the timestamp is set back, so no answer can refresh it.
		d.setInReach(false);
		// As if the last frame came 31 s ago: the monitor started by the selection cuts the link.
		BlUtils.SetLastReceiveTimesTamp(System.currentTimeMillis() - 31000);
		TestSupport.waitForToast(R.string.timeout30sec, 5000);
		assertLabel(false);
		assertDown();
	}

	@Test
	public void transferResults() throws Exception {
		DeviceStandIn d = TestSupport.device(CLASSIC);
		BtTransfer t = openClassic(d).transfer;
		byte[] wrong = new byte[16];
		// Authentication returns 0 when the device accepts the password and something else when it
		// refuses.
		assertEquals(0, t.Authentication(0, TestSupport.FACTORY_PWD));
		assertNotEquals(0, t.Authentication(0, wrong));
		d.output = (byte) 0x85;
		// With the right password, GetOutput returns the output byte as an unsigned value, so 0x85
		// comes back as 133; on refusal it returns a negative number.
		assertEquals(0x85, t.GetOutput(0, TestSupport.FACTORY_PWD));
		assertTrue(t.GetOutput(0, wrong) < 0);
		d.setRssi(-90);
		// On this classic link, getRSSB gives back the dBm set on the device, -90.
		assertEquals(-90, t.getRSSB());
		// Every answer refreshes the last-receive time that the timeout monitor watches.
		BlUtils.SetLastReceiveTimesTamp(0);
		assertEquals(0, t.Ping500());
		assertTrue(BlUtils.GetLastReceiveTimesTamp() > 0);
		// No answer: failure, and the RSSI sentinel.
		d.setInReach(false);
		assertNotEquals(0, t.Ping500());
		assertEquals(-30000, t.getRSSB());
	}

	@Test
	public void cancelAndLinkLossClearTheFlags() throws Exception {
		DeviceStandIn d = TestSupport.device(CLASSIC);
		BtToyThread link = openClassic(d);
		assertEquals(0, link.transfer.Ping500());
		// cancel clears both link flags at once, before the thread has ended.
		link.cancel();
		assertDown();
		link.join(2000);
		assertFalse(link.isAlive());
		// A cancelled link's transfer fails instead of reaching the device.
		assertNotEquals(0, link.transfer.Authentication(0, TestSupport.FACTORY_PWD));
		// A second cancel on a link that has already ended must not throw.
		link.cancel();
		// A link the device drops (out of reach: it closes the socket at once) clears the flags by itself.
		d.setInReach(false);
		BtToyThread lost = openClassic(d);
		// The device drops the socket as soon as it takes it up, so the thread ends by itself
		// within the wait.
		lost.join(5000);
		assertFalse(lost.isAlive());
		assertDown();
	}
}
