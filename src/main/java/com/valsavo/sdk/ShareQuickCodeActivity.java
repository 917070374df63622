/*
 * Shows the serial number passed in the "serialNum" intent extra as a QR code and lets the user
 * act on it. onCreate wires the views, then initData reads the serial, draws a 280 dp QR image or
 * hides it, and finally drops any live Bluetooth link. Taps on the views are routed through
 * onClick, which toggles the serial text, saves the QR picture as a PNG, copies the serial to the
 * clipboard, or closes the screen.
 */
package com.valsavo.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.WriterException;
import com.valsavo.sdk.bluetooth.BlUtils;
import com.valsavo.sdk.fragment.ContentFragment;
import com.valsavo.sdk.utils.DipAndPxUtil;
import com.valsavo.sdk.utils.FileUtils;
import com.valsavo.sdk.utils.QuickCodeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareQuickCodeActivity extends Activity implements OnClickListener{
	private ImageView back,quickCode;
	private View showSerialNumLayout,saveFileLayout,copyClipboard;
	private TextView serialNum;
	/**
	 * The serial from the intent. Null or empty means there is no code, and every action in
	 * onClick checks for that before using it.
	 */
	private String num;
	/**
	 * Created when the activity is constructed on the main thread, so runnables posted to it run
	 * on the main thread.
	 */
	private Handler handler = new Handler();

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because window features cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_code);
		initView();
		initData();
		
		// Drop any active Bluetooth connection while the code is being shared
		BlUtils.init(getApplicationContext());
		if(BlUtils.isBTConnected || BlUtils.mLeConnected){
			Log.e("ShareQR","斷線");
			BlUtils.btToyThread.cancel();
			// Posted rather than run inline, so the offline update and the toast run on the main
			// looper after onCreate has returned.
			handler.post(new Runnable(){
				@Override
				public void run() {
					ContentFragment.offLine(getApplicationContext());
					Toast.makeText(ShareQuickCodeActivity.this, ShareQuickCodeActivity.this.getResources().getString(R.string.disconnect_share), Toast.LENGTH_SHORT).show();
				}
				
			});
		}
	}
	
	private void initView() {
		back = (ImageView) findViewById(R.id.back);
		quickCode = (ImageView) findViewById(R.id.quickCode);
		showSerialNumLayout = findViewById(R.id.showSerialNumLayout);
		saveFileLayout = findViewById(R.id.saveFileLayout);
		copyClipboard  = findViewById(R.id.copyClipboard);
		serialNum = (TextView) findViewById(R.id.serialNum);
		
		showSerialNumLayout.setOnClickListener(this);
		saveFileLayout.setOnClickListener(this);
		copyClipboard.setOnClickListener(this);
		back.setOnClickListener(this);
	}
	
	private void initData(){
		num = getIntent().getStringExtra("serialNum");
		serialNum.setText(num);
		// The text is set first and then, when the serial is missing, replaced by the no_sn
		// message while the QR view is hidden.
		if(num==null || "".equals(num)){
			quickCode.setVisibility(View.GONE);
			serialNum.setText(this.getResources().getString(R.string.no_sn));
		}else{
			try {
				// 280 dp is turned into pixels so the code has the same physical size on any
				// screen density. On a WriterException nothing is set and the view keeps whatever
				// its layout gives it.
				quickCode.setImageBitmap(QuickCodeUtil.createQRCode(num, DipAndPxUtil.dipToPx(this, 280)));
			} catch (WriterException e) {
				e.printStackTrace();
			}
		}
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			finish();
			// Called right after finish so that the closing uses these animations instead of the
			// default ones.
			overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
			break;
		case R.id.showSerialNumLayout:
			// Each tap flips the serial text between GONE and VISIBLE.
			serialNum.setVisibility(serialNum.getVisibility()==View.GONE?View.VISIBLE:View.GONE);
			break;
		case R.id.saveFileLayout:			
			if(num == null || "".equals(num)){
				toast(this.getResources().getString(R.string.no_sn2));
			}else{
			    ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			    cmb.setText(num);
				// The code's picture goes to the photos: a PNG named by the serial in the Pictures
				// folder, which the media scanner is told of.
				File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), num + ".png");
				FileUtils.mkdir(photo.getParent());
				try (FileOutputStream out = new FileOutputStream(photo)) {
					// The cast relies on the image that initData set with setImageBitmap. PNG is
					// lossless, so the quality of 100 has no effect. The scan broadcast and the
					// toast happen only when compress reports success.
					if(((BitmapDrawable) quickCode.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out)){
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(photo)));
						toast(this.getResources().getString(R.string.save_to_photo));
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			break;
		case R.id.copyClipboard:
			if(num == null || "".equals(num)){
				toast(this.getResources().getString(R.string.no_sn2));
			}else{
				ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			    cmb.setText(num);
				toast(this.getResources().getString(R.string.copy_to_clipboard));
			}
			break;
		}
	}
	
	private void toast(CharSequence hint){
		Toast.makeText(this, hint, Toast.LENGTH_SHORT).show();
	}
}
