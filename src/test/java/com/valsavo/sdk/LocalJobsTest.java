/*
 * Robolectric tests for jobs that need no linked device: adding, editing and deleting devices,
 * laying out keys, the key size screen, the database upgrade, sharing and scanning the serial, the
 * about box and the menus. Each test drives screens by clicks, then checks both the stored rows,
 * through TVUtils, KeyUtils and UserUtils, and what the screens show afterwards. The static
 * helpers at the end are shared with AppStartTest. next turns the next started intent into a
 * running activity, and giveBack returns a finished screen's result to its caller. settle,
 * longPress and click idle the main looper first, so posted work and dialogs exist before they are
 * used.
 */
package com.valsavo.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.valsavo.sdk.database.KeyUtils;
import com.valsavo.sdk.database.TVUtils;
import com.valsavo.sdk.database.UserUtils;
import com.valsavo.sdk.entity.Key;
import com.valsavo.sdk.entity.Television;
import com.valsavo.sdk.entity.User;
import com.valsavo.sdk.fragment.LeftFragment;
import com.valsavo.sdk.utils.QuickCodeUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The jobs that need no device, each driven from its screen. */
@RunWith(RobolectricTestRunner.class)
public class LocalJobsTest {

	/**
	 * Serial of the stored shutter, also imported by AppStartTest; it is used only as given.
	 */
	static final String SERIAL = "00010A1B2C3D4E5F12340101010101";

	@Before
	public void setUp() {
		TestSupport.fresh();
	}

	@Test
	public void addsTheDemoRemoteWithoutSerial() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		LeftFragment left = left(main);
		left.getView().findViewById(R.id.add).performClick();
		AddTVActivity add = next(AddTVActivity.class);
		((EditText) add.findViewById(R.id.name)).setText("Demo");
		// Saving finishes the add screen, and giveBack then hands its result to MainActivity,
		// after which the left list must show the new row.
		add.findViewById(R.id.save).performClick();
		assertEquals(add.getString(R.string.new_test_success), ShadowToast.getTextOfLatestToast());
		giveBack(main, add);
		List<Television> tvs = TVUtils.newInstance(app()).findAll();
		assertEquals(1, tvs.size());
		Television tv = tvs.get(0);
		assertEquals("Demo", tv.getName());
		// With no serial entered, the stored type is this fixed string and not an empty one.
		assertEquals("0001123456789abc1234010101", tv.getType());
		assertEquals(0, tv.getAccountIdx());
		assertArrayEquals(TestSupport.FACTORY_PWD, tv.getAccountPassWD());
		// The fixed keys are stored hidden, the shutter's three keys as its own.
		assertEquals(1, KeyUtils.newInstance(app()).findByParams("num1", tv.getId()).getIsDelete());
		// Only keys returned by findAllNewKeys are collected, and they must come in the order UP,
		// STOP, DOWN.
		List<String> names = new ArrayList<>();
		for (Key k : KeyUtils.newInstance(app()).findAllNewKeys(tv.getId())) {
			names.add(k.getName());
		}
		assertEquals(List.of("UP", "STOP", "DOWN"), names);
		ListView list = left.getListView();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Demo", text(list.getAdapter().getView(0, null, list), R.id.name));
	}

	@Test
	public void editsNameAndIcon() {
		TestSupport.storeDevice("Shutter", SERIAL, 0);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ListView list = left(main).getListView();
		longPress(list, 0);
		click(R.id.left_view_edit);
		AddTVActivity add = next(AddTVActivity.class);
		((EditText) add.findViewById(R.id.name)).setText("Garage");
		View icon = add.findViewById(R.id.tvImg);
		// setCurrentFocus gives the activity a focused view before the icon click, which must then
		// show the scroll view holding the icon grid.
		shadowOf(add).setCurrentFocus(icon);
		icon.performClick();
		assertEquals(View.VISIBLE, add.findViewById(R.id.scrollView).getVisibility());
		AdapterView<?> grid = add.findViewById(R.id.tv_gridView);
		// Grid position 0 picks the icon stored as String.valueOf(R.drawable.tv), which is checked
		// after the save.
		grid.performItemClick(null, 0, 0);
		add.findViewById(R.id.save).performClick();
		assertEquals(add.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
		giveBack(main, add);
		// The device is still found by its id "Shutter" after its name becomes Garage, and its
		// serial is unchanged.
		Television tv = TVUtils.newInstance(app()).findById("Shutter");
		assertEquals("Garage", tv.getName());
		assertEquals(String.valueOf(R.drawable.tv), tv.getImg());
		assertEquals(SERIAL, tv.getType());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Garage", text(row, R.id.name));
		// The list row built afresh shows both the new name and the new icon.
		assertEquals(R.drawable.tv, shadowOf(row.findViewById(R.id.img).getBackground()).getCreatedFromResId());
	}

	@Test
	public void deletesDeviceWithItsKeysAndUsers() {
		// Both devices get a num1 key and a user named Ann, so the delete must choose rows by
		// device, not by key id or user name.
		for (String id : new String[] {"Shutter", "Demo"}) {
			TestSupport.storeDevice(id, "Shutter".equals(id) ? SERIAL : "", 0);
			Key key = new Key();
			key.setKeyId("num1");
			key.setTvId(id);
			KeyUtils.newInstance(app()).insert(key);
			User user = new User();
			user.setName("Ann");
			user.setTvId(id);
			UserUtils.newInstance(app()).insert(user);
		}
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ListView list = left(main).getListView();
		longPress(list, 0);
		click(R.id.left_view_delete);
		// Row 0 is Shutter, the first stored, and the delete takes effect only after ok on the
		// confirm dialog.
		click(R.id.dialog_button_ok);
		assertNull(TVUtils.newInstance(app()).findById("Shutter"));
		assertNull(KeyUtils.newInstance(app()).findByParams("num1", "Shutter"));
		assertTrue(UserUtils.newInstance(app()).findAllByTvId("Shutter").isEmpty());
		// The other device keeps its rows.
		assertEquals(1, UserUtils.newInstance(app()).findAllByTvId("Demo").size());
		assertEquals("Demo", KeyUtils.newInstance(app()).findByParams("num1", "Demo").getTvId());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Demo", text(list.getAdapter().getView(0, null, list), R.id.name));
	}

	@Test
	public void keyLayoutEditorStoresWhatTheMainScreenShows() {
		TestSupport.storeDevice("Demo", "", 0);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		TestSupport.clickRow(left(main).getListView(), 0);
		main.findViewById(R.id.edit_layout).performClick();
		EditActivity01 edit = next(EditActivity01.class);
		// The add button inserts one new key row at once, and settle lets its view be laid out
		// before it is looked up.
		edit.findViewById(R.id.add).performClick();
		settle();
		List<Key> keys = KeyUtils.newInstance(app()).findAllNewKeys("Demo");
		assertEquals(1, keys.size());
		String id = keys.get(0).getKeyId();
		// The editor tags key views with the id as a Long, while the main screen tags them with
		// the String id, so the two lookups differ in type.
		View key = edit.findViewById(R.id.key_layout).findViewWithTag(Long.valueOf(id));
		// Tap: the key's dialog renames and resizes it.
		key.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.name)).setText("Fan");
		((EditText) dialog.findViewById(R.id.size)).setText("120");
		dialog.findViewById(R.id.dialog_button_ok).performClick();
		settle();
		assertEquals(120, key.getWidth());
		// The key's position after the resize is the base that the drag offsets are checked
		// against.
		int left = key.getLeft();
		int top = key.getTop();
		// Drag by (30, 40); the tap that ends a drag opens no dialog.
		int dialogs = ShadowDialog.getShownDialogs().size();
		for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 0, 0}, {MotionEvent.ACTION_MOVE, 30, 40}, {MotionEvent.ACTION_UP, 30, 40}}) {
			// Touches at (100,100), (130,140) and (130,140) move the key 30 right and 40 down and
			// end on the moved point, so its stored left and top must grow by exactly 30 and 40.
			key.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 100 + e[1], 100 + e[2], 0));
		}
		settle();
		// An unchanged dialog count shows that the up event ending the drag opened no key dialog.
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		// A cleared size keeps the key's size.
		key.performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.size)).setText("");
		// With the size field empty, ok leaves the width at 120.
		click(R.id.dialog_button_ok);
		settle();
		assertEquals(120, key.getWidth());
		// A fixed key with no stored row yet can be deleted too.
		edit.findViewById(R.id.num1_key).performClick();
		click(R.id.dialog_button_delete);
		// A deleted fixed key stays in the layout as GONE, and the main screen hides it too after
		// the save.
		assertEquals(View.GONE, edit.findViewById(R.id.num1_key).getVisibility());
		// Pages: add two (the view scrolls to page 2, halfway down two pages), delete the last one.
		edit.findViewById(R.id.add_page).performClick();
		settle();
		// Worked: if key_layout is H high for two pages, page 2 starts at H/2, which scrollY must
		// equal after the first add_page.
		assertEquals(edit.findViewById(R.id.key_layout).getHeight() / 2, edit.findViewById(R.id.scrollView).getScrollY());
		// Adding a third page and deleting it leaves two pages, shown as "2/2" while the editor
		// stays on page 2.
		edit.findViewById(R.id.add_page).performClick();
		edit.findViewById(R.id.delete_page).performClick();
		assertEquals("2/2", text(edit, R.id.pageText));
		edit.findViewById(R.id.save).performClick();
		assertEquals(edit.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());

		Key stored = KeyUtils.newInstance(app()).findByParams(id, "Demo");
		assertEquals("Fan", stored.getName());
		assertEquals(120, stored.getSize());
		assertEquals(left + 30, stored.getLeft());
		assertEquals(top + 40, stored.getTop());
		// The page count is saved on the device row.
		assertEquals(2, TVUtils.newInstance(app()).findById("Demo").getPageSize());
		giveBack(main, edit);
		// The main screen finds the key by its String id tag and must show the name, size and
		// dragged position that were saved.
		TextView shown = main.findViewById(R.id.key_layout).findViewWithTag(id);
		assertEquals("Fan", shown.getText().toString());
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) shown.getLayoutParams();
		assertArrayEquals(new int[] {120, left + 30, top + 40}, new int[] {p.width, p.leftMargin, p.topMargin});
		// After the result comes back, the main screen shows page 1 of the two saved pages.
		assertEquals("1/2", text(main, R.id.pageText));
		assertEquals(View.GONE, main.findViewById(R.id.num1_key).getVisibility());
	}

	@Test
	public void storesDevicesInADatabaseOfVersion4() {
		SQLiteDatabase old = app().openOrCreateDatabase("remoto.db", 0, null);
		// The hand-made version-4 tv table has no isBLE column, yet a device stored afterwards
		// must read back isBLE 1.
		old.execSQL("CREATE TABLE tv (tvId VARCHAR PRIMARY KEY, name VARCHAR, type VARCHAR, img VARCHAR, pageSize int DEFAULT 1, AccountID VARCHAR, AccountPWD VARCHAR)");
		old.setVersion(4);
		// Closed so the app's own database code opens the file afresh.
		old.close();
		TestSupport.storeDevice("Car", SERIAL, 1);
		assertEquals(1, TVUtils.newInstance(app()).findById("Car").getIsBLE());
	}

	@Test
	public void keySizeNameScreenSavesNameAndSize() {
		Key key = new Key();
		key.setKeyId("num5");
		key.setName("5");
		key.setSize(75);
		key.setTvId("Demo");
		KeyUtils.newInstance(app()).insert(key);
		// Extras as the screen reads them, with the key spelled "progerss"; that value, 90 here,
		// sets the preview key's width.
		Intent intent = new Intent(app(), EditKeySizeNameActivity.class).putExtra("text", "5").putExtra("progerss", 90)
				.putExtra("keyId", "num5").putExtra("tvId", "Demo");
		EditKeySizeNameActivity screen = Robolectric.buildActivity(EditKeySizeNameActivity.class, intent).setup().get();
		TextView preview = screen.findViewById(R.id.key);
		assertEquals("5", preview.getText().toString());
		assertEquals(90, preview.getLayoutParams().width);
		((EditText) screen.findViewById(R.id.name)).setText("Vol");
		((SeekBar) screen.findViewById(R.id.seekBar)).setProgress(110);
		// The name field and the seek bar update the preview at once, before anything is saved.
		assertEquals("Vol", preview.getText().toString());
		assertEquals(110, preview.getLayoutParams().width);
		screen.findViewById(R.id.back).performClick();
		// back finishes with result code 1 and stores the new name and size with the key still
		// shown (isDelete 0).
		assertEquals(1, shadowOf(screen).getResultCode());
		Key stored = KeyUtils.newInstance(app()).findByParams("num5", "Demo");
		assertArrayEquals(new Object[] {"Vol", 110, 0}, new Object[] {stored.getName(), stored.getSize(), stored.getIsDelete()});
		// Its delete button hides the key.
		screen = Robolectric.buildActivity(EditKeySizeNameActivity.class, intent).setup().get();
		screen.findViewById(R.id.delete).performClick();
		assertEquals(1, KeyUtils.newInstance(app()).findByParams("num5", "Demo").getIsDelete());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void shareScreenShowsAndCopiesTheSerial() throws Exception {
		ShareQuickCodeActivity share = share(SERIAL);
		Bitmap code = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.quickCode)).getDrawable()).getBitmap();
		int w = code.getWidth();
		int h = code.getHeight();
		int[] pixels = new int[w * h];
		code.getPixels(pixels, 0, w, 0, 0, w, h);
		// The QR bitmap's pixels are decoded with ZXing, so the serial is checked from the image
		// itself.
		assertEquals(SERIAL, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText());
		share.findViewById(R.id.copyClipboard).performClick();
		assertEquals(share.getString(R.string.copy_to_clipboard), ShadowToast.getTextOfLatestToast());
		ClipboardManager clipboard = (ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copy button puts the serial text on the system clipboard.
		assertEquals(SERIAL, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// No serial: no code, no_sn, and nothing to copy.
		share = share("");
		// With an empty serial, the code image is gone, the serial field shows no_sn, and copying
		// gives the no_sn2 toast.
		assertEquals(View.GONE, share.findViewById(R.id.quickCode).getVisibility());
		assertEquals(share.getString(R.string.no_sn), text(share, R.id.serialNum));
		share.findViewById(R.id.copyClipboard).performClick();
		assertEquals(share.getString(R.string.no_sn2), ShadowToast.getTextOfLatestToast());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void scanFillsTheSerialFromAQrPicture() throws Exception {
		// A QR picture of SERIAL is written to CaptureActivity.PICTURE_PATH before the scan
		// starts, and the scan screen must finish with that serial as its result.
		File picture = new File(CaptureActivity.PICTURE_PATH);
		picture.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(picture)) {
			QuickCodeUtil.createQRCode(SERIAL, 300).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		AddTVActivity add = Robolectric.setupActivity(AddTVActivity.class);
		add.findViewById(R.id.quickCode).performClick();
		CaptureActivity scan = next(CaptureActivity.class);
		giveBack(add, scan);
		// The picture is removed after use so it cannot feed another test.
		picture.delete();
		assertEquals(SERIAL, text(add, R.id.product_sn));
	}

	@Test
	public void aboutShowsTheVersion() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.about).performClick();
		ShadowAlertDialog about = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(main.getString(R.string.about), about.getTitle().toString());
		// The about message is the fixed version text.
		assertEquals("ValsaVo 1.0", about.getMessage().toString());
	}

	@Test
	public void menuButtonsOpenAndCloseTheirMenus() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		View left = main.getSupportFragmentManager().findFragmentById(R.id.menu).getView();
		View right = main.getSupportFragmentManager().findFragmentById(R.id.menu_frame_two).getView();
		View control = main.findViewById(R.id.control_layout);
		View situation = main.findViewById(R.id.situation_layout);
		control.performClick();
		// isShown is true only when a view and all its parents are visible, so it tracks the open
		// menu: control toggles the left one and situation the right one.
		assertTrue(left.isShown() && !right.isShown());
		control.performClick();
		assertFalse(left.isShown() || right.isShown());
		situation.performClick();
		assertTrue(right.isShown() && !left.isShown());
		situation.performClick();
		assertFalse(left.isShown() || right.isShown());
	}

	@Test
	public void addRefusesBadSerialsAndAnEmptyName() {
		AddTVActivity add = Robolectric.setupActivity(AddTVActivity.class);
		EditText name = add.findViewById(R.id.name);
		EditText serial = add.findViewById(R.id.product_sn);
		name.setText("Door");
		// Cases in order: the first 25 characters of SERIAL, SERIAL with its first four characters
		// replaced by "0099", and an empty serial with the name cleared; each gives its own toast.
		Object[][] cases = {{SERIAL.substring(0, 25), R.string.sn_format_error},
				{"0099" + SERIAL.substring(4), R.string.this_version_cant_support_device}, {"", R.string.account_can_not_null}};
		for (Object[] c : cases) {
			serial.setText((String) c[0]);
			// Only the last case clears the name, so the first two are refused on the serial
			// alone.
			if ("".equals(c[0])) {
				name.setText("");
			}
			add.findViewById(R.id.save).performClick();
			assertEquals(add.getString((Integer) c[1]), ShadowToast.getTextOfLatestToast());
		}
		// No case stores a device, and the add screen stays open.
		assertTrue(TVUtils.newInstance(app()).findAll().isEmpty());
		assertFalse(add.isFinishing());
	}

	// ---- steps shared with AppStartTest ----

	static Application app() {
		// The Robolectric application, used as the context for the database helpers.
		return RuntimeEnvironment.getApplication();
	}

	static LeftFragment left(MainActivity main) {
		return (LeftFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu);
	}

	static String text(View in, int id) {
		// Reads a TextView's text by id under the given view; the cast fails if the id belongs to
		// another view type.
		return ((TextView) in.findViewById(id)).getText().toString();
	}

	static String text(Activity in, int id) {
		// Searches the activity's decor view, so views inside dialogs, which have their own
		// windows, are not found this way.
		return text(in.getWindow().getDecorView(), id);
	}

	/** Runs what is due on the main looper, layout passes included. */
	static void settle() {
		// Advances the main looper by 200 ms, so delayed posts due within that time also run.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
	}

	/** The screen started last, created from the intent that its caller gave it. */
	static <T extends Activity> T next(Class<T> type) {
		// Each call takes the next started intent, so calls in a row follow start order; a null
		// intent fails on getComponent.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup runs the screen through create, start, resume and becoming visible, so its views
		// exist before they are read.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands the finished screen's result back to the screen that started it. */
	static void giveBack(Activity caller, Activity screen) {
		// Only a finished screen has a result to hand back.
		assertTrue(screen.isFinishing());
		// The screen's own intent ties the result to the caller's start request, and the result
		// code and data then reach the caller's onActivityResult.
		shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		settle();
	}

	static void longPress(AdapterView<?> list, int position) {
		settle();
		// The listener is called with a null view, and the position also serves as the row id.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
	}

	/** Clicks a view of the dialog shown last. */
	static void click(int id) {
		settle();
		// If no dialog has been shown, getLatestDialog gives null and this call fails.
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	private static ShareQuickCodeActivity share(String serial) {
		// The share screen is started with only the serialNum extra, and an empty serial gives the
		// no_sn case.
		Intent intent = new Intent(app(), ShareQuickCodeActivity.class).putExtra("serialNum", serial);
		return Robolectric.buildActivity(ShareQuickCodeActivity.class, intent).setup().get();
	}
}
