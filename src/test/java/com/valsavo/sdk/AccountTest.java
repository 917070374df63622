/*
 * Drives the account management screens against a DeviceStandIn: each test stores a device named
 * Dev, reaches the account grid through the main screen's right menu, then checks both the user
 * table and the device's slot attribs and passwords. Grid cells 0 to 2 are fixed actions (new
 * account, sync, share own code), and users follow from cell 3 in table order. Jobs run on worker
 * threads, so tests wait on toasts and the busy dialog, and any exception escaping a thread fails
 * the test in tearDown.
 */
package com.valsavo.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.valsavo.device.DeviceStandIn;
import com.valsavo.sdk.bluetooth.BlUtils;
import com.valsavo.sdk.database.TVUtils;
import com.valsavo.sdk.database.UserUtils;
import com.valsavo.sdk.entity.Television;
import com.valsavo.sdk.entity.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The account jobs of the right menu, started from their screens, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {

	/**
	 * accounts stores CLASSIC with isBLE 0 and BLE with isBLE 1; share codes reuse the first 20
	 * characters of the serial.
	 */
	private static final String CLASSIC = "00010A1B2C3D4E5F12340101010101", BLE = "00311A2B3C4D5E6F56780101010101";

	/**
	 * Set through accounts or directly by a test; slot and authenticated read it, so they must run
	 * after it is set.
	 */
	private DeviceStandIn dev;
	/** Exceptions that ended a thread of the app: on a phone each one stops the app. */
	private final List<Throwable> crashes = new CopyOnWriteArrayList<>();
	private Thread.UncaughtExceptionHandler before;

	@Before
	public void setUp() {
		TestSupport.fresh();
		// The default handler is swapped for one that only records, so a worker's crash is
		// collected instead of passing unseen; the old handler is kept for tearDown.
		before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
	}

	@After
	public void tearDown() {
		// The handler is restored and the app torn down before the assertion, so a recorded crash
		// still fails the test without leaking into the next one; comparing with "[]" puts the
		// exceptions in the failure message.
		Thread.setDefaultUncaughtExceptionHandler(before);
		TestSupport.tearDown();
		assertEquals("crashed threads", "[]", crashes.toString());
	}

	@Test
	public void addClaimsFreeSlotAndStoresUser() {
		Activity acc = accounts(CLASSIC, 0);
		// An empty name is refused, and a tap on save after typing a name adds the account.
		Activity add = open(acc, 0, NewAccountActivity.class);
		tap(add.findViewById(R.id.save));
		assertEquals(add.getString(R.string.account_can_not_null), ShadowToast.getTextOfLatestToast());
		addAlice(acc, add, R.string.save_success);
		List<User> users = users();
		assertEquals(1, users.size());
		assertEquals("Alice", users.get(0).getName());
		// The new user holds slot 1, the first free one here, with the password the device now
		// holds there, and shows at cell 3, the first after the fixed cells.
		assertEquals(1, users.get(0).getAccountIdx());
		assertEquals(1, dev.attrib[1]);
		assertArrayEquals(dev.password[1], users.get(0).getAccountPassWD());
		assertEquals("Alice", cellName(acc, 3));
	}

	/** A cancelled camera or crop leaves the picture as it was. */
	@Test
	public void cancelledPhotoKeepsThePicture() {
		NewAccountActivity add = Robolectric.setupActivity(NewAccountActivity.class);
		View img = add.findViewById(R.id.accountImg);
		Object before = img.getTag();
		// A gallery pick goes to the crop, which is cancelled; then the camera is cancelled.
		add.onActivityResult(4, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// getNextStartedActivity consumes the crop intent, so the later assertNull sees only what
		// the two cancellations started.
		assertEquals("com.android.camera.action.CROP", shadowOf(add).getNextStartedActivity().getAction());
		add.onActivityResult(3, Activity.RESULT_CANCELED, null);
		add.onActivityResult(2, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(add).getNextStartedActivity()); // no crop of a photo never taken
		assertEquals(before, img.getTag());
	}

	@Test
	public void syncTakesTheDeviceAccounts() {
		user("Bob", 3, 7);
		user("Gone", 5, 9); // its slot is free on the device
		Activity acc = accounts(CLASSIC, 0);
		slot(2, 2); // unknown to the table
		slot(3, 33); // Bob's password changed
		click(acc, 1);
		ended(R.string.sync_account_success);
		List<User> users = users();
		// Gone's slot 5 is free on the device, so its row is dropped; the row for slot 2 is named
		// from new_account plus its slot number.
		assertEquals(2, users.size());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.new_account) + " 2", users.get(0).getName());
		assertArrayEquals(dev.password[2], users.get(0).getAccountPassWD());
		assertEquals("Bob", users.get(1).getName());
		assertArrayEquals(dev.password[3], users.get(1).getAccountPassWD());
		// Bob was inserted first and holds cell 3, so the new row is at cell 4, while users()
		// sorts by slot and puts it first.
		assertEquals(users.get(0).getName(), cellName(acc, 4)); // the grid lists them in table order
	}

	/** The screens connect over GATT to a BLE device: add, sync and delete there. */
	@Test
	public void addSyncDeleteOverBle() {
		Activity acc = accounts(BLE, 1);
		addAlice(acc, open(acc, 0, NewAccountActivity.class), R.string.save_success);
		assertArrayEquals(dev.password[1], users().get(0).getAccountPassWD());
		slot(2, 2);
		click(acc, 1);
		ended(R.string.sync_account_success);
		assertEquals(2, users().size());
		// Cell 3 is Alice in slot 1, the first row in table order; deleting her frees slot 1 and
		// leaves the synced row in slot 2.
		delete(acc, 3, R.string.del_account_success);
		assertEquals(0, dev.attrib[1]);
		assertEquals(1, users().size());
		assertEquals(2, users().get(0).getAccountIdx());
	}

	@Test
	public void shareDeviceAndUserCodes() throws Exception {
		user("Bob", 3, 7);
		Activity acc = accounts(CLASSIC, 0);
		// A share code is the serial's first 20 characters, the slot as four hex digits and the
		// 16-byte password as 32 hex digits; cell 2 shows the device's own account, slot 0000.
		String own = CLASSIC.substring(0, 20) + "0000" + "01020304050607080910111213141516";
		assertEquals(own, shown(open(acc, 2, ShareQuickCodeActivity.class)));
		TestSupport.waitForToast(R.string.disconnect_share, 1000);
		// For Bob, slot 3 gives 0003, and password bytes of 7 give 07 repeated 16 times.
		String bob = CLASSIC.substring(0, 20) + "0003" + "07070707070707070707070707070707";
		Activity share = open(acc, 3, ShareQuickCodeActivity.class);
		assertEquals(bob, shown(share));
		share.findViewById(R.id.saveFileLayout).performClick(); // the code's picture goes to the photos
		// The file is named after the code plus .png in the public Pictures directory, and
		// decoding it must give the code back.
		byte[] png = Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), bob + ".png").toPath());
		assertEquals(bob, decode(BitmapFactory.decodeByteArray(png, 0, png.length)));
	}

	@Test
	public void editChangesNameAndLevelOnly() {
		user("Bob", 3, 7);
		Activity acc = accounts(CLASSIC, 0);
		// The menu's edit starts NewAccountActivity, built here from the intent that was started.
		longClick(acc, 3).findViewById(R.id.left_view_edit).performClick();
		Activity edit = Robolectric.buildActivity(NewAccountActivity.class, shadowOf(acc).peekNextStartedActivity()).setup().get();
		((EditText) edit.findViewById(R.id.name)).setText("Robert");
		((Spinner) edit.findViewById(R.id.authority)).setSelection(1);
		edit.findViewById(R.id.save).performClick();
		TestSupport.waitForToast(R.string.save_success, 1000);
		assertTrue(edit.isFinishing());
		User u = users().get(0);
		assertEquals("Robert", u.getName());
		// Spinner position 1 is stored as the text "1", while the slot stays 3.
		assertEquals("1", u.getAuthority());
		assertEquals(3, u.getAccountIdx());
		assertEquals(0, dev.attrib[1]); // no slot claimed on the device
		// The edit screen's result is handed back with request code 1 as the system would, before
		// the grid cell is read.
		shadowOf(acc).receiveResult(shadowOf(acc).peekNextStartedActivity(), 1, shadowOf(edit).getResultIntent());
		assertEquals("Robert", cellName(acc, 3));
	}

	@Test
	public void deleteFreesSlotAndDropsUser() {
		user("Bob", 3, 7);
		Activity acc = accounts(CLASSIC, 0);
		slot(3, 7);
		delete(acc, 3, R.string.del_account_success);
		assertEquals(0, users().size());
		assertEquals(0, dev.attrib[3]);
		// The freed slot's password reads as 16 zero bytes, and only the three fixed cells remain
		// in the grid.
		assertArrayEquals(new byte[16], dev.password[3]);
		assertEquals(3, ((AdapterView<?>) acc.findViewById(R.id.gridView)).getAdapter().getCount());
	}

	/** The device no longer takes the phone's account: each job says it failed and the table keeps its users. */
	@Test
	public void refusedJobsChangeNothing() {
		user("Bob", 3, 7);
		Activity acc = accounts(CLASSIC, 0);
		slot(3, 7);
		dev.password[0] = fill(1); // the device's account 0 was given another password
		// The add screen still closes and reports add_account_failed, and no slot is claimed on
		// the device.
		addAlice(acc, open(acc, 0, NewAccountActivity.class), R.string.add_account_failed);
		click(acc, 1);
		ended(R.string.sync_account_failed);
		delete(acc, 3, R.string.del_account_failed);
		assertEquals(1, users().size());
		assertEquals(0, dev.attrib[1]);
		assertEquals(1, dev.attrib[3]);
	}

	@Test
	public void onlyAccountZeroManagesAccounts() {
		// The device is stored directly so the phone's account can be switched to slot 3 with
		// password bytes of 7, matching the slot set on the device.
		dev = TestSupport.device(CLASSIC);
		slot(3, 7);
		Television tv = TestSupport.storeDevice("Dev", CLASSIC, 0);
		tv.setAccountIdx(3);
		tv.setAccountPassWD(fill(7));
		TVUtils.newInstance(RuntimeEnvironment.getApplication()).update(tv);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// The menu is opened before any device is selected, so the first tap is refused with
		// no_choose_control; once selected, the slot-3 account gets not_manage_account and nothing
		// is started.
		main.findViewById(R.id.situation_layout).performClick();
		main.findViewById(R.id.newAccout).performClick();
		TestSupport.waitForToast(R.string.no_choose_control, 1000);
		TestSupport.clickRow((ListView) main.findViewById(android.R.id.list), 0);
		TestSupport.waitFor("the authenticated link", 20000, this::authenticated);
		main.findViewById(R.id.newAccout).performClick();
		TestSupport.waitForToast(R.string.not_manage_account, 1000);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	/** Stores and selects the device (account 0), waits for its link, opens the right menu's account management. */
	private Activity accounts(String serial, int isBLE) {
		dev = TestSupport.device(serial);
		TestSupport.storeDevice("Dev", serial, isBLE);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		TestSupport.clickRow((ListView) main.findViewById(android.R.id.list), 0);
		TestSupport.waitFor("the authenticated link", 20000, this::authenticated);
		main.findViewById(R.id.situation_layout).performClick();
		main.findViewById(R.id.newAccout).performClick();
		// The grid screen is built from the intent the menu started for a result, so it gets
		// whatever extras the main screen put there.
		Intent i = shadowOf(main).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(AccountManagementActivity.class, i).setup().get();
	}

	/** Adds the account "Alice" on the new-account screen add, waits for its toast and returns to the list. */
	private static void addAlice(Activity acc, Activity add, int toast) {
		((EditText) add.findViewById(R.id.name)).setText("Alice");
		// tap instead of performClick, so a save button left unclickable makes the wait below
		// fail.
		tap(add.findViewById(R.id.save));
		// The screen closes before its toast is checked; refusedJobsChangeNothing relies on the
		// failed add closing it too.
		TestSupport.waitFor("the new account", 20000, add::isFinishing);
		TestSupport.waitForToast(toast, 1000);
		// Request code 1 and the add screen's result intent go to the grid screen as the system
		// would deliver them after the add screen finishes.
		shadowOf(acc).receiveResult(shadowOf(acc).peekNextStartedActivity(), 1, shadowOf(add).getResultIntent());
	}

	/** A finger's tap: unlike performClick, it does nothing on a view that is not clickable. */
	private static void tap(View v) {
		// Both touch events go to the view, then the main looper is idled so the click the view
		// posts on ACTION_UP runs before returning.
		TestSupport.touch(v, MotionEvent.ACTION_DOWN);
		TestSupport.touch(v, MotionEvent.ACTION_UP);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Deletes the user of cell pos through its long-press menu and the confirmation. */
	private static void delete(Activity acc, int pos, int toast) {
		longClick(acc, pos).findViewById(R.id.left_view_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
		ended(toast);
	}

	/** Waits for the job's toast and the end of its worker (it closes the busy dialog last). */
	private static void ended(int toast) {
		TestSupport.waitForToast(toast, 20000);
		// Waiting for the busy dialog as well keeps the next step from overlapping a worker that
		// has shown its toast but not yet finished.
		TestSupport.waitFor("the busy dialog closed", 5000, () -> !BlUtils.ringProgressDialog.isShowing());
	}

	/** Taps cell pos of the account grid. */
	private static void click(Activity acc, int pos) {
		AdapterView<?> grid = acc.findViewById(R.id.gridView);
		grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
	}

	/** Taps cell pos and brings up the screen it starts. */
	private static <T extends Activity> T open(Activity acc, int pos, Class<T> cls) {
		click(acc, pos);
		return Robolectric.buildActivity(cls, shadowOf(acc).peekNextStartedActivity()).setup().get();
	}

	/** Long-presses cell pos; returns the menu it shows. */
	private static android.app.Dialog longClick(Activity acc, int pos) {
		AdapterView<?> grid = acc.findViewById(R.id.gridView);
		// The long-click listener is called directly with a fresh cell view, and the menu is taken
		// as the latest dialog shown.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(pos, null, grid), pos, pos);
		return ShadowDialog.getLatestDialog();
	}

	private static String cellName(Activity acc, int pos) {
		AdapterView<?> grid = acc.findViewById(R.id.gridView);
		return ((TextView) grid.getAdapter().getView(pos, null, grid).findViewById(R.id.name)).getText().toString();
	}

	/** The code the share screen shows; its QR code must read the same. */
	private static String shown(Activity share) throws Exception {
		String text = ((TextView) share.findViewById(R.id.serialNum)).getText().toString();
		// The QR bitmap is decoded and must match the text shown with it before the text is
		// returned.
		assertEquals(text, decode(((BitmapDrawable) ((ImageView) share.findViewById(R.id.quickCode)).getDrawable()).getBitmap()));
		return text;
	}

	/** The text of the QR code in b. */
	private static String decode(Bitmap b) throws Exception {
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
	}

	/** The device holds an authenticated link (the selection's connect has finished). */
	private boolean authenticated() {
		// links is a private field of DeviceStandIn read by reflection; a link counts as
		// authenticated once its auth field is 0 or more.
		for (Object l : (List<?>) ReflectionHelpers.getField(dev, "links")) {
			if ((int) ReflectionHelpers.getField(l, "auth") >= 0) {
				return true;
			}
		}
		return false;
	}

	private void slot(int idx, int pwd) {
		// attrib 1 sets bit 0, which MemMap's attrib documents as the slot being in use.
		dev.attrib[idx] = 1;
		dev.password[idx] = fill(pwd);
	}

	private static byte[] fill(int b) {
		byte[] p = new byte[16];
		Arrays.fill(p, (byte) b);
		return p;
	}

	private static void user(String name, int idx, int pwd) {
		User u = new User();
		u.setName(name);
		u.setAuthority("0");
		// tvId Dev is the value users() queries and the name the tests store the device under.
		u.setImg(String.valueOf(R.drawable.photo1));
		u.setTvId("Dev");
		u.setAccountIdx(idx);
		u.setAccountPassWD(fill(pwd));
		UserUtils.newInstance(RuntimeEnvironment.getApplication()).insert(u);
	}

	/** The device's users in the table, by slot. */
	private static List<User> users() {
		List<User> l = UserUtils.newInstance(RuntimeEnvironment.getApplication()).findAllByTvId("Dev");
		// Sorted by slot, so get(0) is the lowest slot, which can differ from the grid's table
		// order.
		l.sort(Comparator.comparingInt(User::getAccountIdx));
		return l;
	}
}
