/*
 * Checks device adding on AddTVActivity end to end: save types a name and serial and taps save,
 * the DeviceStandIn answers as a BLE or classic device, and assertSaved reads the single saved
 * device row and its added keys back from the database. Each path waits for its own toast, and
 * pressButton before save stands for the user pressing the device's button during registration.
 */
package com.valsavo.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.valsavo.device.DeviceStandIn;
import com.valsavo.sdk.database.KeyUtils;
import com.valsavo.sdk.database.TVUtils;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Adding a device on AddTVActivity from its serial or a share code, over BLE and classic. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {

	/** Three-key car lock (BLE), one-key door and shutter v3 (classic only): category, MAC, PIN, product data. */
	private static final String CAR = "00311A2B3C4D5E6F56780101010101";
	private static final String DOOR = "00100A1B2C3D4E5F12340101010101";
	private static final String SHUTTER = "00033A4B5C6D7E8F43210101010101";

	private DeviceStandIn device;

	@Before
	public void setUp() {
		TestSupport.fresh();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
	}

	@After
	public void tearDown() {
		TestSupport.tearDown();
	}

	/** Types name and serial on a new add screen and taps save. */
	private static AddTVActivity save(String serial) {
		AddTVActivity a = Robolectric.setupActivity(AddTVActivity.class);
		((EditText) a.findViewById(R.id.name)).setText("Dev");
		((EditText) a.findViewById(R.id.product_sn)).setText(serial);
		a.findViewById(R.id.save).performClick();
		return a;
	}

	private static List<Television> saved() {
		return TVUtils.newInstance(RuntimeEnvironment.getApplication()).findAll();
	}

	/** The saved device, its account and keys as the add screen left them. */
	private void assertSaved(String serial, int isBLE, int idx, byte[] pwd, String... keys) {
		assertEquals(1, saved().size());
		Television tv = saved().get(0);
		// The device row's type holds the serial or code as entered, upper-cased for share codes.
		assertEquals(serial, tv.getType());
		assertEquals(isBLE, tv.getIsBLE());
		assertEquals(idx, tv.getAccountIdx());
		assertArrayEquals(pwd, tv.getAccountPassWD());
		List<String> names = new ArrayList<>();
		// Key names are compared in the order findAllNewKeys returns them, so the expected list
		// fixes that order.
		for (Key k : KeyUtils.newInstance(RuntimeEnvironment.getApplication()).findAllNewKeys(tv.getId())) {
			names.add(k.getName());
		}
		assertEquals(Arrays.asList(keys), names);
	}

	@Test
	public void bleSerialRegistersNewPasswordWhileButtonPressed() {
		device = TestSupport.device(CAR);
		device.pressButton();
		AddTVActivity a = save(CAR);
		TestSupport.waitForToast(R.string.add_ble_success, 20000);
		// Registration replaces the factory password in slot 0, and the phone stores the new one.
		assertFalse(Arrays.equals(TestSupport.FACTORY_PWD, device.password[0]));
		assertSaved(CAR, 1, 0, device.password[0], "UnLock", "Lock", "Trunk");
		TestSupport.waitFor("the screen to close", 5000, a::isFinishing);
	}

	@Test
	public void classicSerialPairsThroughBondBroadcastsThenRegisters() {
		device = TestSupport.device(DOOR);
		// The device starts unbonded, so the add must go through pairing and its bond broadcasts
		// before it can register.
		assertEquals(BluetoothDevice.BOND_NONE, device.device.getBondState());
		device.pressButton();
		save(DOOR);
		TestSupport.waitForToast(R.string.add_remote_success, 20000);
		assertEquals(BluetoothDevice.BOND_BONDED, device.device.getBondState());
		assertSaved(DOOR, 0, 0, device.password[0], "UnLock");
	}

	@Test
	public void classicSerialAlreadyPairedConnectsAtOnce() {
		device = TestSupport.device(SHUTTER);
		// Already bonded, so no pairing step is needed.
		shadowOf(device.device).setBondState(BluetoothDevice.BOND_BONDED);
		device.pressButton();
		save(SHUTTER);
		TestSupport.waitForToast(R.string.add_remote_success, 20000);
		assertSaved(SHUTTER, 0, 0, device.password[0], "UP", "STOP", "DOWN");
	}

	/** The car lock's GATT link does not come up: it is added over classic, and the BLE search's dialog closes too. */
	@Test
	public void bleConnectFailsThenClassicClosesEveryDialog() {
		device = TestSupport.device(CAR);
		// With no interceptor the GATT link never comes up; the bond lets the classic path connect
		// at once.
		shadowOf(device.device).setGattConnectionInterceptor(null);
		shadowOf(device.device).setBondState(BluetoothDevice.BOND_BONDED);
		device.pressButton();
		save(CAR);
		TestSupport.waitForToast(R.string.add_remote_success, 20000);
		// Every dialog shown, including the BLE search's, must be closed within 5 s of the success
		// toast.
		TestSupport.waitFor("the dialogs closed", 5000, () -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
	}

	/** A mistyped serial (the letter O for a zero in the address) is refused at once. */
	@Test
	public void nonHexSerialIsRefused() {
		save("0003OA4B5C6D7E8F43210101010101");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sn_format_error), ShadowToast.getTextOfLatestToast());
		assertEquals(0, saved().size());
	}

	/** The registration window is 30 s of real time in BtToyThread, so this test waits it out. */
	@Test
	public void buttonNotPressedSavesNothing() {
		device = TestSupport.device(SHUTTER);
		shadowOf(device.device).setBondState(BluetoothDevice.BOND_BONDED);
		// Without pressButton the device never accepts the account; the 40 s wait covers the 30 s
		// window, and the factory password stays.
		save(SHUTTER);
		TestSupport.waitForToast(R.string.authentication_failed, 40000);
		assertEquals(0, saved().size());
		assertArrayEquals(TestSupport.FACTORY_PWD, device.password[0]);
	}

	@Test
	public void shareCodeSavesItsAccountAndWrongPasswordFails() {
		device = TestSupport.device(CAR);
		device.attrib[3] = 1;
		// The first and last bytes are 0xA0 and 0xFF, so the code must carry bytes above 0x7F as
		// a0 and ff.
		device.password[3] = new byte[] {(byte) 0xA0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, (byte) 0xFF};
		// The code is the serial's first 20 characters, slot 0003 and the 16 password bytes in
		// lower-case hex, 56 characters in all; the row stores it upper-cased.
		String code = CAR.substring(0, 20) + "0003a0" + "0102030405060708090a0b0c0d0e" + "ff";
		save(code);
		TestSupport.waitForToast(R.string.add_ble_success, 20000);
		assertSaved(code.toUpperCase(), 1, 3, device.password[3], "UnLock", "Lock", "Trunk");

		// substring(0, 54) drops the final ff and 00 replaces it, so only the last password byte
		// is wrong; authentication fails, the screen still closes and the row count stays 1.
		AddTVActivity a = save(code.substring(0, 54) + "00");
		TestSupport.waitForToast(R.string.authentication_failed, 20000);
		TestSupport.waitFor("the screen to close", 5000, a::isFinishing);
		assertEquals(1, saved().size());
	}
}
