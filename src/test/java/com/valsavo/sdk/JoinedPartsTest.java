/*
 * Robolectric tests that check parts through their callers: the right menu's share row, the
 * workspace save and read buttons, and the online label's colour across a reconnect. Tests that
 * link bring up a DeviceStandIn with TestSupport.device and wait in LinkTest.waitAuthenticated
 * before touching the screen, and tearDown passes cleanup to TestSupport. activity holds the
 * running test's MainActivity, which the small finders read from.
 */
package com.valsavo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import com.valsavo.device.DeviceStandIn;
import com.valsavo.sdk.bluetooth.BlUtils;
import com.valsavo.sdk.bluetooth.LinkTest;
import com.valsavo.sdk.fragment.ContentFragment;
import com.valsavo.sdk.fragment.RightFragment;
import com.valsavo.sdk.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


/**
 * Parts joined to their callers: the share entry, the workspace buttons, the online colour.
 * BLE auto mode is tested with the other auto modes in NearJobsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinedPartsTest {

	/**
	 * One classic and one BLE serial, used only as given.
	 */
	private static final String CLASSIC = "00010A1B2C3D4E5F12340101010101", BLE = "00311A2B3C4D5E6F56780101010101";
	/**
	 * The online label's green; the offline colour is Color.RED.
	 */
	private static final int GREEN = Color.parseColor("#21AE52");
	private MainActivity activity;

	@Before
	public void setUp() {
		TestSupport.fresh();
		// The field is static, so it is reset before each test or it would carry over from an
		// earlier test.
		BlUtils.ringProgressDialog = null;
	}

	@After
	public void tearDown() {
		TestSupport.tearDown();
	}

	private ListView leftList() {
		return activity.findViewById(android.R.id.list);
	}

	private TextView view(int id) {
		return activity.findViewById(id);
	}

	private static int colour(TextView v) {
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	@Test
	public void shareEntryOpensShareScreenForSelectedDevice() {
		TestSupport.storeDevice("Car", BLE, 1);
		TestSupport.storeDevice("Shutter", CLASSIC, 0);
		DeviceStandIn d = TestSupport.device(CLASSIC);
		activity = Robolectric.setupActivity(MainActivity.class);
		// Row 1 is the classic Shutter, the device the test then waits on, while the BLE Car
		// stored first takes row 0.
		TestSupport.clickRow(leftList(), 1);
		LinkTest.waitAuthenticated(d);
		RightFragment right = (RightFragment) activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame_two);
		TestSupport.clickRow(right.getListView(), 0);
		// The share screen is built from the very intent MainActivity started, so the serial it
		// shows must come from that intent's extras.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShareQuickCodeActivity.class.getName(), started.getComponent().getClassName());
		ShareQuickCodeActivity share = Robolectric.buildActivity(ShareQuickCodeActivity.class, started).setup().get();
		assertEquals(CLASSIC, ((TextView) share.findViewById(R.id.serialNum)).getText().toString());
	}

	@Test
	public void workspaceIsSavedAndReadBack() {
		activity = Robolectric.setupActivity(MainActivity.class);
		activity.findViewById(R.id.power).performClick(); // output one off
		view(R.id.outputWorkspace).performClick();
		// Saved order is the online state first, then outputs one to four; online is OFF because
		// no device is linked in this test.
		String saved = "OFF,OFF,ON,ON,ON"; // online, outputs one to four
		// The workspace file path is taken by reflection from ContentFragment's static path field.
		assertEquals(saved, FileUtils.readFile(activity, ReflectionHelpers.getStaticField(ContentFragment.class, "path")));
		assertTrue(ShadowToast.showedToast(saved));
		// Reading the workspace back applies the saved line to the input labels: input one gets
		// OFF and red from the power click, the others ON and green, and the online label stays
		// red.
		view(R.id.inputWorkspace).performClick();
		assertEquals("OFF", view(R.id.inputOne).getTag());
		assertEquals(Color.RED, colour(view(R.id.inputOne)));
		assertEquals("ON", view(R.id.inputTwo).getTag());
		assertEquals(GREEN, colour(view(R.id.inputFour)));
		assertEquals(Color.RED, colour(view(R.id.online)));
	}

	@Test
	public void onlineLabelIsGreenAfterAReconnect() {
		// The device is brought up before it is stored and before MainActivity starts.
		DeviceStandIn d = TestSupport.device(CLASSIC);
		TestSupport.storeDevice("Shutter", CLASSIC, 0);
		activity = Robolectric.setupActivity(MainActivity.class);
		TestSupport.clickRow(leftList(), 0);
		LinkTest.waitAuthenticated(d);
		assertEquals(GREEN, colour(view(R.id.online)));
		activity.findViewById(R.id.line).performClick(); // disconnect
		TestSupport.waitForToast(R.string.disconnected, 5000);
		assertEquals(Color.RED, colour(view(R.id.online)));
		// Selecting the same row again reconnects, and the label must return to tag ON and green
		// rather than keep the red of the disconnect.
		TestSupport.clickRow(leftList(), 0);
		LinkTest.waitAuthenticated(d);
		assertEquals("ON", view(R.id.online).getTag());
		assertEquals(GREEN, colour(view(R.id.online)));
	}
}
