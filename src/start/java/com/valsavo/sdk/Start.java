package com.valsavo.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valsavo.device.DeviceStandIn;
import com.valsavo.sdk.bluetooth.BlUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: MainActivity under Robolectric with a classic and a BLE device stand-in. Selects the
 * classic device, prints the texts on the screen and saves target/screen.png.
 * Run: mvn -B test -Dtest=Start [-Dclassic=SERIAL] [-Dble=SERIAL]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		TestSupport.fresh();
		String classic = System.getProperty("classic", "00010A1B2C3D4E5F12340101010101");
		String ble = System.getProperty("ble", "00311A2B3C4D5E6F56780101010101");
		DeviceStandIn classicDevice = TestSupport.device(classic);
		DeviceStandIn bleDevice = TestSupport.device(ble);
		TestSupport.storeDevice("Shutter", classic, 0);
		TestSupport.storeDevice("Car", ble, 1);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		TestSupport.clickRow((ListView) activity.findViewById(android.R.id.list), 0);
		TestSupport.waitFor("the classic link", 20000, () -> BlUtils.isBTConnected
				&& "ON".equals(activity.findViewById(R.id.online).getTag()));
		Thread.sleep(500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		print(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Devices: " + classicDevice.serial + " (classic), " + bleDevice.serial + " (BLE); screenshot: target/screen.png");
		BlUtils.btToyThread.cancel();
		classicDevice.stop();
		bleDevice.stop();
	}

	private static void print(View v) {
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
