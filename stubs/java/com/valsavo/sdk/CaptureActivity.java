/*
 * Stand-in for the camera QR scanner. The camera is a device: this screen takes its picture from the
 * file Constants.IMG_PATH + "scan.png" (external storage + /valsavo/scan.png) instead, decodes the QR
 * code in it with zxing core and finishes at once.
 */
package com.valsavo.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.valsavo.sdk.utils.Constants;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Finishes with result 1 and the decoded text in the extra "result", or with result 0 when the
 * picture is missing or holds no readable QR code.
 */
public class CaptureActivity extends Activity {
	public static final String PICTURE_PATH = Constants.IMG_PATH + "scan.png";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String text = decode(readPicture());
		if (text != null) {
			Intent data = new Intent();
			data.putExtra("result", text);
			setResult(1, data);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	/**
	 * The picture, or null. Read through a stream closed here: BitmapFactory.decodeFile closes its
	 * own stream in a way that fails on a Java 17 host.
	 */
	private static Bitmap readPicture() {
		try (InputStream in = new FileInputStream(PICTURE_PATH)) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		}
	}

	/** The text of the QR code in picture, or null. */
	private static String decode(Bitmap picture) {
		if (picture == null) {
			return null;
		}
		int w = picture.getWidth();
		int h = picture.getHeight();
		int[] pixels = new int[w * h];
		picture.getPixels(pixels, 0, w, 0, 0, w, h);
		LuminanceSource source = new RGBLuminanceSource(w, h, pixels);
		try {
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (Exception e) {
			return null;
		}
	}
}
