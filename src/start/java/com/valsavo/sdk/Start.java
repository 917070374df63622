/*
 * Runs the app end to end under Robolectric: registers two DeviceStandIn devices through the add
 * screen, selects the first saved device on the main screen, then prints every visible text and
 * saves a PNG of the window. Each step waits on app state, so its timeout bounds how long that
 * step may take.
 */
package com.valsavo.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valsavo.device.DeviceStandIn;
import com.valsavo.sdk.bluetooth.BlUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: MainActivity under Robolectric with a classic and a BLE device stand-in, both added on
 * the add screen. Selects the classic device, prints the texts on the screen and saves
 * target/screen.png.
 * Run: mvn -B test -Dtest=Start [-Dclassic=SERIAL] [-Dble=SERIAL]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		TestSupport.fresh();
		Context app = RuntimeEnvironment.getApplication();
		// The package manager is told the phone has BLE before any screen starts.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// Either serial can be replaced with -Dclassic or -Dble.
		DeviceStandIn classic = TestSupport.device(System.getProperty("classic", "00030A1B2C3D4E5F12340101010101"));
		DeviceStandIn ble = TestSupport.device(System.getProperty("ble", "00311A2B3C4D5E6F56780101010101"));
		// Each device is added as a user adds it: name and serial on the add screen, the device's
		// button pressed while it registers the account.
		for (DeviceStandIn d : new DeviceStandIn[] {classic, ble}) {
			// The button is pressed before save because the device accepts the new account only
			// while it is pressed.
			d.pressButton();
			AddTVActivity add = Robolectric.setupActivity(AddTVActivity.class);
			((EditText) add.findViewById(R.id.name)).setText(d == classic ? "Classic" : "BLE");
			((EditText) add.findViewById(R.id.product_sn)).setText(d.serial);
			add.findViewById(R.id.save).performClick();
			// The add screen finishing marks the end of the add attempt; 45 s leaves room for
			// pairing and registration.
			TestSupport.waitFor("adding " + d.serial, 45000, add::isFinishing);
		}
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// The wait below expects row 0 to be the classic device.
		TestSupport.clickRow((ListView) activity.findViewById(android.R.id.list), 0);
		TestSupport.waitFor("the classic link", 20000, () -> BlUtils.isBTConnected
				&& "ON".equals(activity.findViewById(R.id.online).getTag()));
		// The pause and the idle let status updates posted to the main thread land before the
		// window is drawn.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		print(root);
		// The decor view must already be laid out, since a zero width or height makes createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Devices: " + classic.serial + " (classic), " + ble.serial + " (BLE); screenshot: target/screen.png");
		TestSupport.tearDown();
	}

	private static void print(View v) {
		// An invisible or gone view hides its whole subtree, so its children are skipped; texts
		// print depth first in child order.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
