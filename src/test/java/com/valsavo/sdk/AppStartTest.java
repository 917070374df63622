/*
 * Robolectric tests that start MainActivity over devices stored through TestSupport and follow
 * each click to the screen it launches, checking that the launched screen shows what its intent
 * carried. The shared steps come statically from LocalJobsTest: next builds the most recently
 * started activity from its intent, text reads a view's text, and longPress and click drive list
 * rows and the dialog shown last. Step order inside each test matters, because next takes started
 * intents one at a time and click acts on whichever dialog was shown last.
 */
package com.valsavo.sdk;

import static com.valsavo.sdk.LocalJobsTest.SERIAL;
import static com.valsavo.sdk.LocalJobsTest.app;
import static com.valsavo.sdk.LocalJobsTest.click;
import static com.valsavo.sdk.LocalJobsTest.left;
import static com.valsavo.sdk.LocalJobsTest.longPress;
import static com.valsavo.sdk.LocalJobsTest.next;
import static com.valsavo.sdk.LocalJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import com.valsavo.sdk.database.UserUtils;
import com.valsavo.sdk.entity.User;
import com.valsavo.sdk.fragment.ContentFragment;
import com.valsavo.sdk.fragment.LeftFragment;
import com.valsavo.sdk.fragment.RightFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app starts, and every screen opens with the extras that its caller gives it. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Before
	public void setUp() {
		// Runs before every test and before any storeDevice call, so each test's stored rows are
		// added to the same starting state.
		TestSupport.fresh();
	}

	@Test
	public void mainScreenHoldsContentAndBothMenus() {
		// One stored device with last argument 0, the isBLE value DeviceKeysTest passes for
		// classic devices, gives the left list exactly one row, which is read back at position 0
		// below.
		TestSupport.storeDevice("Shutter", SERIAL, 0);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		Fragment left = main.getSupportFragmentManager().findFragmentById(R.id.menu);
		Fragment right = main.getSupportFragmentManager().findFragmentById(R.id.menu_frame_two);
		Fragment content = main.getSupportFragmentManager().findFragmentById(R.id.content);
		// One combined check that all three containers hold the expected fragment types, made
		// before the casts further down rely on it.
		assertTrue(left instanceof LeftFragment && right instanceof RightFragment && content instanceof ContentFragment);
		// Each fragment's container sits in the sliding menu, which is in the window; the menus start closed.
		for (Fragment f : new Fragment[] {left, right, content}) {
			// getView's parent is the fragment's container, and that container's parent must be
			// the static MainActivity.menu, so all three fragments share the one sliding menu.
			assertSame(MainActivity.menu, ((View) f.getView().getParent()).getParent());
		}
		// getRootView reaching this activity's decor view shows that the menu is attached to this
		// window.
		assertSame(main.getWindow().getDecorView(), MainActivity.menu.getRootView());
		assertFalse(MainActivity.menu.isMenuShowing() || MainActivity.menu.isSecondaryMenuShowing());
		ListView list = ((LeftFragment) left).getListView();
		// Row 0 is rendered straight from the adapter with no convertView, so the name can be
		// checked without a layout pass.
		assertEquals("Shutter", text(list.getAdapter().getView(0, null, list), R.id.name));
		// The right menu's first item is the share entry string, the row JoinedPartsTest clicks to
		// open the share screen.
		assertEquals(main.getString(R.string.share_serial_num), ((RightFragment) right).getListAdapter().getItem(0));
	}

	@Test
	public void leftMenuOpensAddAndStatusScreens() {
		TestSupport.storeDevice("Shutter", SERIAL, 0);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ListView list = left(main).getListView();
		// The add button starts AddTVActivity with no device, so it opens in add mode with the QR
		// parameter view visible.
		left(main).getView().findViewById(R.id.add).performClick();
		AddTVActivity add = next(AddTVActivity.class);
		assertEquals(add.getString(R.string.add_control), text(add, R.id.headTitle));
		assertEquals(View.VISIBLE, add.findViewById(R.id.qrcode_parameter).getVisibility());

		// The long-press dialog's edit entry reopens AddTVActivity for the row's device: the title
		// switches to edit, the stored name and serial are filled in, and the QR parameter view is
		// hidden.
		longPress(list, 0);
		click(R.id.left_view_edit);
		add = next(AddTVActivity.class);
		assertEquals(add.getString(R.string.edit), text(add, R.id.headTitle));
		assertEquals("Shutter", text(add, R.id.name));
		assertEquals(SERIAL, text(add, R.id.product_sn));
		assertEquals(View.INVISIBLE, add.findViewById(R.id.qrcode_parameter).getVisibility());

		// A classic device: the status screen searches for it and shows no bars yet.
		longPress(list, 0);
		click(R.id.left_view_status);
		StatusActivity status = next(StatusActivity.class);
		// getCreatedFromResId names the drawable resource the status background was inflated from.
		assertEquals(R.drawable.single0, shadowOf(status.findViewById(R.id.status).getBackground()).getCreatedFromResId());
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		status.findViewById(R.id.back).performClick();
	}

	@Test
	public void contentAndRightMenuOpenTheirScreensForTheSelectedDevice() {
		// A device without serial: selecting it opens no link.
		TestSupport.storeDevice("Demo", "", 0);
		// Ann's authority "1" is what selects spinner position 1 when her account is opened for
		// editing at the end of the test.
		User ann = new User();
		ann.setName("Ann");
		ann.setAuthority("1");
		ann.setImg(String.valueOf(R.drawable.door));
		ann.setTvId("Demo");
		ann.setAccountPassWD(new byte[16]);
		// Inserted before MainActivity starts, so the account grid built later already holds her.
		UserUtils.newInstance(app()).insert(ann);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// Selecting row 0 makes Demo the current device, which both edit_layout and newAccout act
		// on.
		TestSupport.clickRow(left(main).getListView(), 0);
		main.findViewById(R.id.edit_layout).performClick();
		EditActivity01 edit = next(EditActivity01.class);
		assertEquals("Demo", text(edit, R.id.name));
		// pageText reads current page over total pages, so "1/1" means the first of one page.
		assertEquals("1/1", text(edit, R.id.pageText));

		main.findViewById(R.id.newAccout).performClick();
		AccountManagementActivity accounts = next(AccountManagementActivity.class);
		// The accounts title is the device name, a space, then the account_management string.
		assertEquals("Demo " + main.getString(R.string.account_management), text(accounts, R.id.account_management_title));
		AdapterView<?> grid = accounts.findViewById(R.id.gridView);
		// Four entries for one stored user: index 0 opens a new account, as clicked next, and Ann
		// is the last, at index 3.
		assertEquals(4, grid.getAdapter().getCount());
		assertEquals("Ann", text(grid.getAdapter().getView(3, null, grid), R.id.name));

		grid.performItemClick(null, 0, 0);
		NewAccountActivity account = next(NewAccountActivity.class);
		assertEquals(main.getString(R.string.new_account), text(account, R.id.headTitle));
		assertEquals("", text(account, R.id.name));

		// The long-click listener is called directly with a null view, and position 3 picks Ann.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 3, 3);
		click(R.id.left_view_edit);
		account = next(NewAccountActivity.class);
		assertEquals(main.getString(R.string.edit), text(account, R.id.headTitle));
		assertEquals("Ann", text(account, R.id.name));
		// Authority "1" maps to spinner position 1.
		assertEquals(1, ((Spinner) account.findViewById(R.id.authority)).getSelectedItemPosition());
	}
}
