/*
 * Screen for adding or editing a remote, with a name, a picture and, for new entries, a product
 * code typed in or scanned through CaptureActivity. Editing only rewrites the name and picture.
 * Adding checks the code and takes a MAC address, PIN and account from it. A worker thread then
 * tries BLE, falls back to classic RFCOMM, and pairs through searchDevices when the device has no
 * bond. Every successful path ends in save_tv, which stores the Television through TVUtils and its
 * key rows through KeyUtils, and returns result code 1 with the name. Link state lives in static
 * BlUtils fields, and dialogs change only through runnables posted to uiHandler or pairHandler.
 */
package com.valsavo.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valsavo.sdk.bluetooth.BlUtils;
import com.valsavo.sdk.bluetooth.ClsUtils;
import com.valsavo.sdk.database.KeyUtils;
import com.valsavo.sdk.database.TVUtils;
import com.valsavo.sdk.entity.Key;
import com.valsavo.sdk.entity.Television;
import com.valsavo.sdk.utils.CommonUtils;
import com.valsavo.sdk.utils.Constants;
import com.valsavo.sdk.utils.FileUtils;
import com.valsavo.sdk.utils.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Handles clicks for the back, save, picture and scan views itself, and holds the picker adapter
 * and the pairing receiver as inner members.
 */
public class AddTVActivity extends Activity implements View.OnClickListener {

	static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";

	public static BluetoothSocket btSocket = null;

	private ImageView back;
	private ImageView save;
	private EditText name;
	private EditText qrcode_value;
	private ImageView tvImg;
	private GridView tvGridView;
	private HorizontalScrollView scrollView;
	private LinearLayout qrcode_layout;
	/**
	 * Target of camera capture and crop output. fromCamera or the gallery branch of
	 * onActivityResult sets it before a crop starts, and the crop result reads it again.
	 */
	private File mCurrentPhotoFile;
	/**
	 * Entry passed in the "tv" extra. Non-null means edit mode, and save_tv then updates this
	 * object instead of creating a new Television.
	 */
	private Television television;
	private String photoName;
	private int imgIndex;
	/**
	 * Name copied by save() so that the background pairing paths can put it into the result intent
	 * when they finish.
	 */
	private String TV_name;

	ProgressDialog ringProgressDialog = null;

	BluetoothAdapter btAdapt;

	List<String> lstDevices = new ArrayList<String>();

	BluetoothDevice  device = null;

	BlUtils blInst = new BlUtils();

	/**
	 * True only while searchDevices is registered. Every unregister checks and clears it, because
	 * unregistering a receiver that is not registered throws IllegalArgumentException.
	 */
	private boolean regReceiverFlag;

	/**
	 * Set by save() from code characters 4 to 15 as a colon-separated MAC, and pair_pin from
	 * characters 16 to 19. The pairing thread, searchDevices and manualPairAuthDevice read both
	 * later.
	 */
	String pair_mac = null;
	String pair_pin = null;

	/**
	 * Both handlers are built with the activity on the main thread, so runnables posted to them
	 * from worker threads run there. All ProgressDialog work goes through them.
	 */
	private Handler pairHandler = new Handler();
	private Handler uiHandler = new Handler();


	private TextView headTitle;
	private View quickCode;
	/**
	 * Mirrors television != null and is set in initData. It decides whether save() only updates or
	 * runs validation and pairing.
	 */
	private boolean editFlag=false;
	/**
	 * Set to 1 just before save_tv on the BLE success path and to 0 on the classic and manual
	 * paths. save_tv copies it into the Television.
	 */
	private int isBLEValue = 0;
	/**
	 * Set to this activity in onCreate. Dialogs shown from the manual pairing code use it as their
	 * context.
	 */
	private Context  myContext;

	private TextView num1, num2, num3, num4, num5, num6, num7, num8, num9,
			num10, num11, num12;

	private View directionLayout;
	private ImageView power;

	/**
	 * Built-in pictures in grid order. The last two entries are the cells that open the gallery
	 * and the camera, so TypeAdapter and the item click handler both depend on this order and
	 * length.
	 */
	private int[] imgIds = new int[] { R.drawable.tv, R.drawable.tvbox,
			R.drawable.system_dvd3, R.drawable.fan, R.drawable.sound_box,
			R.drawable.door, R.drawable.electric_locomotive,
			R.drawable.travel__alpha_romeo, R.drawable.window,
			R.drawable.airconditioner, R.drawable.camera,
			R.drawable.gallery };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add);
		// Views are bound before initData runs, because initData writes the edited entry into
		// them.
		initView();
		initData();
		myContext = this;
		// BlUtils gets the application context here, before any pairing code in save() can use it.
		BlUtils.init(getApplicationContext());
		// No receiver is registered yet. Only the automatic pairing branch of save() registers
		// searchDevices.
		regReceiverFlag = false;
	}

	/**
	 * Binds views and listeners and builds the picture picker. The picker strip stays hidden until
	 * tvImg is tapped and is hidden again after any choice.
	 */
	private void initView() {

		headTitle = (TextView) findViewById(R.id.headTitle);
		quickCode = findViewById(R.id.quickCode);
		back = (ImageView) findViewById(R.id.back);
		save = (ImageView) findViewById(R.id.save);
		name = (EditText) findViewById(R.id.name);
		qrcode_value = (EditText) findViewById(R.id.product_sn);
		tvImg = (ImageView) findViewById(R.id.tvImg);
		tvGridView = (GridView) findViewById(R.id.tv_gridView);
		scrollView = (HorizontalScrollView) findViewById(R.id.scrollView);
		qrcode_layout = (LinearLayout) findViewById(R.id.qrcode_parameter);
		initTvKeyView();
		back.setOnClickListener(this);
		save.setOnClickListener(this);
		tvImg.setOnClickListener(this);
		// The default picture is the sixth built-in image, R.drawable.door. The tag holds the id
		// converted by BlUtils.newToOld, and save() stores the tag as the picture.
		tvImg.setTag(BlUtils.newToOld(imgIds[5]));
		quickCode.setOnClickListener(this);
		// Gives the grid 12 columns of 100 dp each, which puts every cell in one row inside the
		// horizontal scroll view.
		setGridViewParams(tvGridView, new TypeAdapter(this), 100,
				imgIds.length);
		tvGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The last cell opens the gallery and the one before it the camera. Any other
				// position shows that drawable and stores its converted id as the tag.
				if (position == parent.getCount() - 1) {
					fromGallery();
				} else if (position == parent.getCount() - 2) {
					fromCamera();
				} else {
					// The background shows the new-numbering id, while the tag keeps the
					// old-numbering value written to storage.
					tvImg.setBackgroundResource(imgIds[position]);
					tvImg.setTag(BlUtils.newToOld(imgIds[position]));
				}
				scrollView.setVisibility(View.INVISIBLE);
			}
		});

	}

	private void initData() {
		television = (Television) getIntent()
				.getSerializableExtra("tv");
		// Edit mode fills the name and code, hides the code row so the binding cannot change, and
		// restores the stored picture.
		if (television != null){
			editFlag = true;
			headTitle.setText(this.getResources().getString(R.string.edit));
			name.setText(television.getName());
			qrcode_value.setText(television.getType());
			qrcode_layout.setVisibility(View.INVISIBLE); // 編輯時不開放修改綁定資訊

			// The stored picture is either a numeric drawable id in the old numbering or a file
			// name under Constants.IMG_PATH. The tag keeps the raw value, so save() writes it back
			// unchanged unless a new picture is picked.
			tvImg.setTag(television.getImg());
			// 判斷logo类型 内置或者自定义
			int imgId = -1;
			try {
				// A non-numeric value such as a file name throws here and leaves imgId at -1,
				// which selects the file branch.
				imgId = Integer.parseInt(television.getImg());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (imgId != -1) {
				// Numeric values are mapped back to current resource ids by BlUtils.oldToNew
				// before they are drawn.
				imgId = BlUtils.oldToNew(imgId);
				tvImg.setBackgroundResource(imgId);
			} else {
				// createFromPath returns null for a missing or unreadable file, and a gray
				// background is shown instead.
				Drawable d = Drawable.createFromPath(Constants.IMG_PATH
						+ television.getImg());
				if (d != null) {
					tvImg.setBackgroundDrawable(d);
				} else {
					tvImg.setBackgroundColor(Color.GRAY);
				}

			}

		}else
		{
			editFlag = false;
		}
	}

	/**
	 * 从相册获取
	 */
	private void fromGallery() {
		// Any openable image picker works. The result comes back to onActivityResult with request
		// code 4 and is then cropped.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		startActivityForResult(Intent.createChooser(intent, this
				.getResources().getString(R.string.choose_picture)), 4);
	}

	/**
	 * 从相机获取
	 */
	private void fromCamera() {
		// Creates only the final directory level of Constants.IMG_PATH, using mkdir rather than
		// mkdirs.
		File f = new File(Constants.IMG_PATH);
		if (!f.exists()) {
			f.mkdir();
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE,
				null);
		// The camera writes into this file. Request code 2 returns to onActivityResult, which
		// crops the same file in place.
		mCurrentPhotoFile = new File(Constants.IMG_PATH
				+ getPhotoFileName());
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(mCurrentPhotoFile));
		startActivityForResult(intent, 2);
	}

	/**
	 * Builds IMG_ followed by the date and time to the second, plus .jpg, from the current clock.
	 * Two calls within the same second give the same name.
	 */
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	/**
	 * Tags each standard key view with the key id that saveKeyParams and hideKeyParams store. Only
	 * the twelve number keys go into keyList; power and directionLayout are handled by name
	 * elsewhere.
	 */
	private void initTvKeyView() {
		num1 = (TextView) findViewById(R.id.num1_key);
		num2 = (TextView) findViewById(R.id.num2_key);
		num3 = (TextView) findViewById(R.id.num3_key);
		num4 = (TextView) findViewById(R.id.num4_key);
		num5 = (TextView) findViewById(R.id.num5_key);
		num6 = (TextView) findViewById(R.id.num6_key);
		num7 = (TextView) findViewById(R.id.num7_key);
		num8 = (TextView) findViewById(R.id.num8_key);
		num9 = (TextView) findViewById(R.id.num9_key);
		num10 = (TextView) findViewById(R.id.num10_key);
		num11 = (TextView) findViewById(R.id.num11_key);
		num12 = (TextView) findViewById(R.id.num12_key);
		directionLayout = findViewById(R.id.directionLayout);
		power = (ImageView) findViewById(R.id.power);
		directionLayout.setTag("direction");
		power.setTag("power");
		num1.setTag("num1");
		num2.setTag("num2");
		num3.setTag("num3");
		num4.setTag("num4");
		num5.setTag("num5");
		num6.setTag("num6");
		num7.setTag("num7");
		num8.setTag("num8");
		num9.setTag("num9");
		num10.setTag("num10");
		num11.setTag("num11");
		num12.setTag("num12");
		keyList.add(num1);
		keyList.add(num2);
		keyList.add(num3);
		keyList.add(num4);
		keyList.add(num5);
		keyList.add(num6);
		keyList.add(num7);
		keyList.add(num8);
		keyList.add(num9);
		keyList.add(num10);
		keyList.add(num11);
		keyList.add(num12);
		// Positioning runs only after keyList is filled, because setKeyParams walks the list by
		// index.
		setKeyParams(keyList);
	}

	/*** 保存电视机按键坐标信息 */
	private void saveAllKeyParams(List<View> keyList, Television tv) {
		// Writes the "line" marker row first, then the direction pad, power and the twelve number
		// keys, all linked to tv's id.
		insertLine(tv);
		saveKeyParams(directionLayout, tv);
		saveKeyParams(power, tv);
		for (View view : keyList) {
			saveKeyParams(view, tv);
		}
	}

	private void hideAllKeyParams(List<View> keyList, Television tv) {
		// Writes the same rows in the same order as saveAllKeyParams, but every key is marked
		// deleted. Device types with their own button layout therefore still store the standard
		// keys, hidden.
		insertLine(tv);
		hideKeyParams(directionLayout, tv);
		hideKeyParams(power, tv);
		for (View view : keyList) {
			hideKeyParams(view, tv);
		}
	}

	private void setKeyParams(List<View> keyList) {
		// 方向键 5 电源 5 12 数字键 5
		int width = 0;
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		for (int i = 0; i < keyList.size(); i++) {
			if (i % 4 == 0) {
				width = screenWidth / 5;
			} else if (i % 4 == 1) {
				width = screenWidth / 5 * 2;
			} else if (i % 4 == 2) {
				width = screenWidth / 5 * 3;
			} else if (i % 4 == 3) {
				width = screenWidth / 5 * 4;
			}
			View view = keyList.get(i);
			// The cast requires each key to sit directly in a RelativeLayout. Only the horizontal
			// margin changes; vertical placement comes from the layout file.
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view
					.getLayoutParams();
			layoutParams.leftMargin = width - layoutParams.width / 2;
			Log.i("TAG", "width = " + layoutParams.width);
			view.setLayoutParams(layoutParams);
		}
		// Power and the direction pad are centred horizontally, with leftMargin equal to half the
		// screen minus half their own width.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) power
				.getLayoutParams();
		layoutParams.leftMargin = screenWidth / 2 - layoutParams.width / 2;
		Log.i("TAG", "width = " + layoutParams.width);
		power.setLayoutParams(layoutParams);

		RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) directionLayout
				.getLayoutParams();
		layoutParams2.leftMargin = screenWidth / 2 - layoutParams2.width / 2;
		Log.i("TAG", "width = " + layoutParams.width);
		directionLayout.setLayoutParams(layoutParams2);
	}

	/**
	 * Stores the view's laid-out bounds, its width as size, type 0 and its tag as key id, and
	 * TextView keys also keep their label. Bounds are read at save time, so a view that has not
	 * been laid out yields zeros.
	 */
	private void saveKeyParams(View view, Television tv) {
		Key key = new Key();
		key.setKeyId(view.getTag().toString());
		key.setTop(view.getTop());
		key.setBottom(view.getBottom());
		key.setRight(view.getRight());
		key.setLeft(view.getLeft());
		key.setSize(view.getWidth());
		// Type 0 marks keys from the fixed layout, while the generated device buttons use type 1.
		key.setType(0);
		if (view instanceof TextView) { // 保存Key名称
			key.setName(((TextView) view).getText().toString());
		}
		key.setTvId(tv.getId());
		KeyUtils.newInstance(this).insert(key);
	}

	/**
	 * Builds the same record as saveKeyParams but with isDelete set to 1.
	 */
	private void hideKeyParams(View view, Television tv) {
		Key key = new Key();
		key.setKeyId(view.getTag().toString());
		key.setTop(view.getTop());
		key.setBottom(view.getBottom());
		key.setRight(view.getRight());
		key.setLeft(view.getLeft());
		key.setSize(view.getWidth());
		key.setType(0);
		key.setIsDelete(1);
		if (view instanceof TextView) { // 保存Key名称
			key.setName(((TextView) view).getText().toString());
		}
		key.setTvId(tv.getId());
		KeyUtils.newInstance(this).insert(key);
	}

	/**
	 * Adds a row with key id "line", isClickable 1 and no coordinates. It is written ahead of
	 * every standard key set.
	 */
	private void insertLine(Television tv) {
		Key key = new Key();
		key.setKeyId("line");
		key.setTvId(tv.getId());
		key.setIsClickable(1);
		KeyUtils.newInstance(this).insert(key);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			// The exit animation plays after finish, the same as for the hardware back key in
			// onKeyDown.
			overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
			break;
		case R.id.save:
			save();
			break;
		case R.id.tvImg:
			// Hides the soft keyboard before showing the picture strip, using the window token of
			// the view that has focus.
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
			scrollView.setVisibility(View.VISIBLE);
			break;
		case R.id.quickCode:
			// The scanner starts with request code 0. onActivityResult copies its "result" extra
			// into the code field when it returns result code 1.
			Intent intent = new Intent();
			intent.setClass(this, CaptureActivity.class);
			startActivityForResult(intent, 0);
			break;
		}
	}

	/**
	 * Persists the remote after pairing or a manual add. It creates or updates the Television,
	 * sets its account and writes key rows chosen by its category. Special categories hide the
	 * standard keys and add their own buttons; all others keep the standard keys visible with a
	 * fixed default account.
	 */
	private void save_tv() {

		Log.d("AddTVActivity", "###Remote Save###Begin");

		String name1 = name.getText().toString();
		// The code is upper-cased here, so the stored type can differ in case from the text that
		// save() checked.
		String type1 = qrcode_value.getText().toString().toUpperCase();
		int AccIdx1;
		byte[] AccPWD1;
	
		if ( type1.length()==0) //當沒有序號時,使用預設帳號資訊
		{
			AccIdx1 = 0x0000;
			AccPWD1 = new byte[]{ 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 				0x09, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16 };
			// An empty code means a manual add, which uses index 0, a fixed 16-byte password and a
			// fixed default type string.
			type1 = "0001" + "1234" + "56789abc" +"1234"	+ "0101"	+ "01"	;
		}
		else
		{	
			// With a code, the account is read from BlUtils.btToyThread. Every caller reaches this
			// point only after WaitAuthenticationFlow has returned 0 on that thread.
			AccIdx1 = BlUtils.btToyThread.AccountID;
			AccPWD1 = BlUtils.btToyThread.AccountPWD;
		}
		
		
		// New entry: it gets a fresh id from CommonUtils.createId and the tag of tvImg as its
		// picture.
		if (television == null) {

			Log.i("AddTVActivity", "television == null");

			Television tv = new Television();
			tv.setName(name1);
			tv.setId(CommonUtils.createId());
			tv.setImg(tvImg.getTag().toString());
			tv.setType(type1);
			// The row is inserted before the keys are written and updated at the end. The entry
			// therefore exists with its id while KeyUtils stores keys that point at it, and the
			// later setters reach storage only through the final update.
			TVUtils.newInstance(this).insert(tv);
			// The branches test getCategory() against the PID_ constants in order. Rolling shutter
			// variants get three buttons, PID_OneKeyDoor variants one, two-key doors and
			// PID_TwoKeyCCS two, PID_ThreeKeyCCS three and the PID_Gerson variants two.
			tv.setIsBLE(isBLEValue);
			if (tv.getCategory().equals(Television.PID_RollingShutter)) {
				tv.setAccountIdx(AccIdx1);
				tv.setAccountPassWD(AccPWD1);
				hideAllKeyParams(keyList, tv);
				NewRollShutterKey(tv);
			} else if (tv.getCategory()
					.equals(Television.PID_RollingShutterV2)) {
				tv.setAccountIdx(AccIdx1);
				tv.setAccountPassWD(AccPWD1);
				hideAllKeyParams(keyList, tv);
				NewRollShutterKey(tv);
			} else if (tv.getCategory()
					.equals(Television.PID_RollingShutterV3)) {
				tv.setAccountIdx(AccIdx1);
				tv.setAccountPassWD(AccPWD1);
				hideAllKeyParams(keyList, tv);
				NewRollShutterKey(tv);
			} else if (tv.getCategory()
					.equals(Television.PID_RollingShutterV4)) {
				tv.setAccountIdx(AccIdx1);
				tv.setAccountPassWD(AccPWD1);
				hideAllKeyParams(keyList, tv);
				NewRollShutterKey(tv);
			} else if (tv.getCategory().equals(Television.PID_OneKeyDoor)) {
				tv.setAccountIdx(AccIdx1);
				tv.setAccountPassWD(AccPWD1);
				hideAllKeyParams(keyList, tv);
				NewOneKey(tv);
			} else if (tv.getCategory()
					.equals(Television.PID_OneKeyDoorV2)) {
				tv.setAccountIdx(AccIdx1);
				tv.setAccountPassWD(AccPWD1);
				hideAllKeyParams(keyList, tv);
				NewOneKey(tv);
			} else if (tv.getCategory()
					.equals(Television.PID_TwoKeyDoor)) {
				tv.setAccountIdx(AccIdx1);
				tv.setAccountPassWD(AccPWD1);
				hideAllKeyParams(keyList, tv);
				NewCommonKey(tv);
			} else if (tv.getCategory().equals(
					Television.PID_TwoKeyDoorV2)) {
				tv.setAccountIdx(AccIdx1);
				tv.setAccountPassWD(AccPWD1);
				hideAllKeyParams(keyList, tv);
				NewCommonKey(tv);
			} else if (tv.getCategory().equals(Television.PID_TwoKeyCCS)) {
				tv.setAccountIdx(AccIdx1);
				tv.setAccountPassWD(AccPWD1);
				hideAllKeyParams(keyList, tv);
				NewCommonKey(tv);
			} else if (tv.getCategory().equals(Television.PID_ThreeKeyCCS)) {
				tv.setAccountIdx(AccIdx1);
				tv.setAccountPassWD(AccPWD1);
				hideAllKeyParams(keyList, tv);
				NewThreeKeyCCS(tv);
			}else if (tv.getCategory().equals(Television.PID_Gerson)) {
				tv.setAccountIdx(AccIdx1);
				tv.setAccountPassWD(AccPWD1);
				hideAllKeyParams(keyList, tv);
				NewGersonKey(tv);
			}else if (tv.getCategory().equals(Television.PID_GersonV2)) {
				tv.setAccountIdx(AccIdx1);
				tv.setAccountPassWD(AccPWD1);
				hideAllKeyParams(keyList, tv);
				NewGersonKey(tv);
			}else {
				// Any other category gets index 0 and the fixed default password and keeps the
				// standard keys visible.
				tv.setAccountIdx(0x0000);
				tv.setAccountPassWD(new byte[] { 0x01, 0x02, 0x03, 0x04, 0x05,
					0x06, 0x07, 0x08, 0x09, 0x10, 0x11, 0x12, 0x13, 0x14,
					0x15, 0x16 });
				saveAllKeyParams(keyList, tv); // 保存按键图形坐标
			}
			// The final write stores isBLE, the account and the category-driven changes made after
			// the insert.
			TVUtils.newInstance(this).update(tv);
		}else {// 编辑已有遥控器时的处理
			// The edit path mirrors the new path on the existing object. The one-key door
			// categories here get NewCommonKey's two buttons rather than NewOneKey, and key rows
			// are only inserted, never removed.
			Log.i("AddTVActivity", "television != null");
			television.setName(name1);
			television.setType(type1);
			television.setImg(tvImg.getTag().toString());
			television.setIsBLE(isBLEValue);
			if (television.getCategory().equals(
					Television.PID_RollingShutter)) {
				television.setAccountIdx(AccIdx1);
				television.setAccountPassWD(AccPWD1);
				hideAllKeyParams(keyList, television);
				NewRollShutterKey(television);
			} else if (television.getCategory().equals(
					Television.PID_RollingShutterV2)) {
				television.setAccountIdx(AccIdx1);
				television.setAccountPassWD(AccPWD1);
				hideAllKeyParams(keyList, television);
				NewRollShutterKey(television);
			} else if (television.getCategory().equals(
					Television.PID_RollingShutterV3)) {
				television.setAccountIdx(AccIdx1);
				television.setAccountPassWD(AccPWD1);
				hideAllKeyParams(keyList, television);
				NewRollShutterKey(television);
			} else if (television.getCategory().equals(
					Television.PID_RollingShutterV4)) {
				television.setAccountIdx(AccIdx1);
				television.setAccountPassWD(AccPWD1);
				hideAllKeyParams(keyList, television);
				NewRollShutterKey(television);
			} else if (television.getCategory().equals(
					Television.PID_OneKeyDoor)) {
				television.setAccountIdx(AccIdx1);
				television.setAccountPassWD(AccPWD1);
				hideAllKeyParams(keyList, television);
				NewCommonKey(television);
			} else if (television.getCategory().equals(
					Television.PID_OneKeyDoorV2)) {
				television.setAccountIdx(AccIdx1);
				television.setAccountPassWD(AccPWD1);
				hideAllKeyParams(keyList, television);
				NewCommonKey(television);
			} else if (television.getCategory().equals(
					Television.PID_TwoKeyDoor)) {
				television.setAccountIdx(AccIdx1);
				television.setAccountPassWD(AccPWD1);
				hideAllKeyParams(keyList, television);
				NewCommonKey(television);
			} else if (television.getCategory().equals(
					Television.PID_TwoKeyDoorV2)) {
				television.setAccountIdx(AccIdx1);
				television.setAccountPassWD(AccPWD1);
				hideAllKeyParams(keyList, television);
				NewCommonKey(television);
			} else if (television.getCategory().equals(
					Television.PID_TwoKeyCCS)) {
				television.setAccountIdx(AccIdx1);
				television.setAccountPassWD(AccPWD1);
				hideAllKeyParams(keyList, television);
				NewCommonKey(television);
			} else if (television.getCategory().equals(
					Television.PID_ThreeKeyCCS)) {
				television.setAccountIdx(AccIdx1);
				television.setAccountPassWD(AccPWD1);
				hideAllKeyParams(keyList, television);
				NewThreeKeyCCS(television);
			}else if (television.getCategory().equals(Television.PID_Gerson)) {
				television.setAccountIdx(AccIdx1);
				television.setAccountPassWD(AccPWD1);
				hideAllKeyParams(keyList, television);
				NewGersonKey(television);
			}else if (television.getCategory().equals(Television.PID_GersonV2)) {
				television.setAccountIdx(AccIdx1);
				television.setAccountPassWD(AccPWD1);
				hideAllKeyParams(keyList, television);
				NewGersonKey(television);
			} else {
				
				television.setAccountIdx(0x0000);
				television.setAccountPassWD(new byte[] { 0x01, 0x02, 0x03, 0x04, 0x05,
					0x06, 0x07, 0x08, 0x09, 0x10, 0x11, 0x12, 0x13, 0x14,
					0x15, 0x16 });
				saveAllKeyParams(keyList, television); // 保存按键图形坐标
			}
			
			
			TVUtils.newInstance(this).update(television);
			Toast.makeText(this,
					this.getResources().getString(R.string.save_success),
					Toast.LENGTH_SHORT).show();
		}
		
		Log.d("AddTVActivity", "###Remote Save###End");
	}

	// 將byte轉換成hex String 顯示
	public String bytArrayToHex(byte[] a, int Len) {

		// Formats the first Len bytes as two-digit lowercase hex, each followed by a space.
		// Masking with 0xff keeps negative bytes positive, so {0x0A, (byte)0xFF} with Len 2 gives
		// "0a ff ". A Len larger than the array throws.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < Len; i++) {
			sb.append(String.format("%02x ", a[i] & 0xff));
		}
		return sb.toString();
	}


	private void save() {

		// Handler for the save button. Edit mode only rewrites the name and picture. Add mode
		// checks the code, then either pairs and authenticates on a worker thread or, when the
		// code is empty, saves at once.
		String name1 = name.getText().toString();
		// Kept in a field so the result intents built on worker threads carry this name.
		TV_name=name1;
		String type = qrcode_value.getText().toString();
		// Edit mode skips validation and pairing and returns result 1 with the new name and an
		// empty type.
		if (editFlag) { // 編輯狀態下,手動無效
			television.setName(name1);
			television.setImg(tvImg.getTag().toString());
			TVUtils.newInstance(this).update(television);
			Toast.makeText(this,
					this.getResources().getString(R.string.save_success),
					Toast.LENGTH_SHORT).show();
			Intent retintent = new Intent();
			retintent.putExtra("name", name1);
			retintent.putExtra("type", "");
			setResult(1, retintent);
			finish();
		} else {// 非編輯狀態下,包括手動新增與自動新增
			
			// 先檢查序號長度是否合法
			Log.d("AddTVActivity", "qrcodeLen=" + type.length());

			// Rejects a non-empty code that is shorter than 26 characters or lacks 12 hex digits
			// at positions 4 to 15. At 56 characters or more it must also hold 36 hex digits at
			// positions 20 to 55. A 30-character code with hex at 4 to 15 passes, and an empty
			// code always goes on to the manual branch.
			if ((!(type.length() >= 26) || !type.substring(4, 16).matches("[0-9A-Fa-f]{12}")
					|| type.length() >= 56 && !type.substring(20, 56).matches("[0-9A-Fa-f]{36}"))
					&& type.length() != 0) { // 取code長度或格式不合法
																	// 且 不是手動模式
				ToastUtils.makeText(getResources()
						.getString(R.string.sn_format_error),
						getApplicationContext());
				return;
			}
			
			// The MAC is the six hex pairs at positions 4 to 15 joined with colons, so a code
			// starting ABCD112233445566 gives 11:22:33:44:55:66. The 26-character minimum keeps
			// these substrings in range.
			if ((type.length()!=0)) {
				// 取code傳回,進行處理 for　Auto Pair
				pair_mac = type.substring(4, 6) + ":"
						+ type.substring(6, 8) + ":"
						+ type.substring(8, 10) + ":" 
						+ type.substring(10, 12)+ ":" 
						+ type.substring(12, 14)+ ":" 
						+ type.substring(14, 16);

				// The PIN is the four characters right after the MAC and is used for automatic and
				// manual pairing.
				pair_pin = type.substring(16, 20);

				Log.d("AddTVActivity", "pair_mac=" + pair_mac);
			}
			
			// 檢查本版本是否有支援
			if (!(type.startsWith(Television.PID_RollingShutter))
					&& !(type.startsWith(Television.PID_RollingShutterV2))
					&& !(type.startsWith(Television.PID_RollingShutterV3))
					&& !(type.startsWith(Television.PID_RollingShutterV4))
					&& !(type.startsWith(Television.PID_OneKeyDoor))
					&& !(type.startsWith(Television.PID_OneKeyDoorV2))
					&& !(type.startsWith(Television.PID_TwoKeyDoor))
					&& !(type.startsWith(Television.PID_TwoKeyDoorV2))
					&& !(type.startsWith(Television.PID_TwoKeyCCS))
					&& !(type.startsWith(Television.PID_ThreeKeyCCS))
					&& !(type.startsWith(Television.PID_Gerson))
					&& !(type.startsWith(Television.PID_GersonV2)) && (type.length()!=0))// 且非支援的机型
			{
				// CCS機型不同
				ToastUtils.makeText(getResources().getString(
						R.string.this_version_cant_support_device),
						getApplicationContext());
				// A code whose prefix matches none of the Television PID_ constants is refused. An
				// empty code skips this check.
				return;
			}
			
			// The name is required for both manual and code adds. This check runs after the code
			// checks, so a bad code is reported first.
			if ("".equals(name1) || null == name1) { // name 任何狀態下都是需要填寫的
				Toast.makeText(this,
						this.getResources().getString(R.string.account_can_not_null),
						Toast.LENGTH_SHORT).show();
				return;
			}
				
			
			// 到儲存階段時, 設置按鈕為不可點擊
			save.setClickable(false);

			// 有序號時, 進行配對作業
			if (  (type.length()!=0))
			{
				//////////////////////////////////////////////////////////
				// 自動配對模式(進行觸發, 且配對成功,才儲存資料庫)
				//////////////////////////////////////////////////////////

				Log.i("AddTVActivity", "###AutoPair###Begin");

				// The save button was just disabled, and only the BOND_NONE branch of
				// searchDevices enables it again. The default adapter is switched on if it is off.
				// enable() returns at once, so the adapter may still be starting when the worker
				// begins.
				BlUtils.btAdapt = BluetoothAdapter.getDefaultAdapter();

				if (BlUtils.btAdapt.getState() == BluetoothAdapter.STATE_OFF) {
					BlUtils.btAdapt.enable();
				}

				// new Thread Begin............
				new Thread(new Runnable() {
					// Worker thread: decides whether BLE applies, then tries BLE scan, connect and
					// authentication before the classic link. BLE success or authentication
					// failure returns early, while a cancel, scan miss or connect failure falls
					// through to the classic attempt.
					@Override
					public void run() {

						// //////////////////////////////////////////////////////////////////////////////////////
						// BLE Device Support Check Begin
						// //////////////////////////////////////////////////////////////////////////////////////

						Log.i("AddTVActivity", "BLE Support Check###Begin");

						// Assumes BLE, then clears the flag for PID_RollingShutterV3,
						// PID_OneKeyDoor and PID_TwoKeyDoor. The other known prefixes keep it, and
						// the final branch only logs.
						BlUtils.isBLEDeviceExist = true;

						// 判断那类CCS 不支持BLE
						if ((type.startsWith(Television.PID_RollingShutter))
								|| (type.startsWith(Television.PID_RollingShutterV2))) {
							// 支持BLE
						} else if (type.startsWith(Television.PID_RollingShutterV3)) { // 不支持Ble版本
							BlUtils.isBLEDeviceExist = false;
							Log.e("AddTVActivity",
									"Device[" + type.subSequence(0, 4)
											+ "]不支援BLE");

						} else if (type.startsWith(Television.PID_RollingShutterV4)) { // 支持Ble版本
						} else if (type.startsWith(Television.PID_OneKeyDoor)) {
							BlUtils.isBLEDeviceExist = false;
							Log.e("AddTVActivity",
									"Device[" + type.subSequence(0, 4)
											+ "]不支援BLE");

						} else if (type.startsWith(Television.PID_OneKeyDoorV2)) {
						} else if (type.startsWith(Television.PID_TwoKeyDoor)) {
							BlUtils.isBLEDeviceExist = false;
							Log.e("AddTVActivity",
									"Device[" + type.subSequence(0, 4)
											+ "]不支援BLE");

						} else if (type.startsWith(Television.PID_TwoKeyDoorV2)
								|| type.startsWith(Television.PID_TwoKeyCCS)
								|| type.startsWith(Television.PID_ThreeKeyCCS)
								|| type.startsWith(Television.PID_Gerson)
								|| type.startsWith(Television.PID_GersonV2)
								|| type.length()==0) {
						} else {
							Log.e("AddTVActivity",
									"Device[" + type.subSequence(0, 4)
											+ "]不支援BLE");

						}

						// Even for a BLE product, the phone's adapter must support BLE, or the
						// classic path is used.
						if (BlUtils.isBLEDeviceExist
								&& !BlUtils
										.isAdapterSupportBLE(getApplicationContext())) {
							BlUtils.isBLEDeviceExist = false;
						}

						if (BlUtils.isBLEDeviceExist) {


							// The dialog is created on the UI thread and stored in the static
							// BlUtils.ringProgressDialog, which every later step updates or
							// dismisses.
							uiHandler.post(new Runnable() {
								public void run() {

									BlUtils.ringProgressDialog = ProgressDialog
											.show(AddTVActivity.this,
													getResources().getString(
															R.string.wait_prompt),
													AddTVActivity.this
															.getResources()
															.getString(
																	R.string.ble_searching),
													true);
									// The dialog cannot be cancelled, so it stays until code posts
									// a dismiss.
									BlUtils.ringProgressDialog
											.setCancelable(false);
								}
							});

							// Scans up to 5000 ms for a device named "JY" plus code positions 8 to
							// 15 in upper case, for example JY33445566 for the code above. 0 means
							// found.
							if (BlUtils.scanLeNameWithTimeout(
									"JY" + (type.substring(8, 16)).toUpperCase(), 5000) == 0) // search

							{
								Log.i("BlUtils",
										"找到BLE["
												+ "JY"
												+ (type.substring(8, 16))
														.toUpperCase() + "]");

							} else {
								Log.e("BlUtils",
										"找不到BLE["
												+ "JY"
												+ (type.substring(8, 16))
														.toUpperCase() + "]");

								// A miss clears the flag so the classic path runs, and dismisses
								// the dialog this block created.
								BlUtils.isBLEDeviceExist = false;

								// 由于没有搜寻到BLE,这里关闭动划框
								uiHandler.post(new Runnable() {
									public void run() {
										BlUtils.ringProgressDialog.dismiss();
									}
								});

							} // end of scanLeNameWithTimeout

						} // end of isBLEDeviceExist

						// //////////////////////////////////////////////////////////////////////////////////////
						// BLE Device Support Check End
						// //////////////////////////////////////////////////////////////////////////////////////

						if (BlUtils.isBLEDeviceExist) { // BLE Device Support
														// Begin

							uiHandler.post(new Runnable() {
								public void run() {
									BlUtils.ringProgressDialog
											.setMessage(AddTVActivity.this
													.getResources()
													.getString(
															R.string.ble_conntecting));
								}
							});

							// ///////////////////////////////BLE
							// Conntect//////////////////////////

							if (BlUtils.ConnectLeBYbtDevWithTimeout(AddTVActivity.this, 5000) == 0) // connect
							{

								// After a BLE connect within 5000 ms, the socket is bound for the
								// product prefix (the first four code characters).
								// BlUtils.btToyThread is started straight after the bind.
								BlUtils.ThreadBindSock((String) (type
										.subSequence(0, 4)));
								BlUtils.btToyThread.start();
								// Arms a 30-second timeout monitor alongside the 30000 ms
								// authentication wait below.
								BlUtils.EnableTimeoutMonitor(AddTVActivity.this,
										30000);

								// Fresh random bytes are made every time but used only when the
								// code carries no account.
								byte[] randPasswd = new byte[16];
								byte[] AccPWD = new byte[16];
								int AccIdx;

								uiHandler.post(new Runnable() {
									public void run() {

										BlUtils.ringProgressDialog
												.setMessage(AddTVActivity.this
														.getResources()
														.getString(
																R.string.ble_connect_success));

									}
								});

								// 產生隨機號碼
								new SecureRandom().nextBytes(randPasswd);

								// Codes of 56 or more characters carry the account: an index from
								// the hex at 20 to 23 and a 16-byte password from the 32 hex
								// digits at 24 to 55. Shorter codes use index 0 and random bytes.
								if (type.length() >= 56)
									/* 非手動模式 */{
									Log.i("AddTVActivity", "type.legth()="
											+ type.length());

									// Two hex bytes give the index, so "00A1" gives 161 and the
									// range is 0 to 65535.
									AccIdx = Integer.parseInt(
											type.substring(20, 24), 16); // 2Byte
																			// Index
									Log.i("AccIdx", AccIdx + "");
									// Each pair of hex digits becomes one byte, so "FF" gives
									// (byte)0xFF, which is -1. Every valid code has exactly 16
									// pairs.
									for (int i = 0; i < 16; i++) {
										AccPWD[i] = (byte) (Integer.parseInt(
												type.substring(24 + 2 * i,
														24 + 2 * i + 2), 16));
									}

								} else
								/* 手動模式 */{
									Log.i("AddTVActivity", "type.legth()="
											+ type.length());

									AccIdx = 0;
									// 產生隨機PWD
									AccPWD = randPasswd;
								}

								Log.i("AddTVActivity", "AccIdx=" + AccIdx);

								Log.i("AddTVActivity", "連接成功...");

								// 配对成功,發起驗證流程
								Log.i("AuthDevice", "開始");

								uiHandler.post(new Runnable() {
									public void run() {
										ToastUtils
												.makeText(
														AddTVActivity.this
																.getResources()
																.getString(
																		R.string.ble_connect_success),
														getApplicationContext());

										// Manual codes show a 30-second countdown text, matching
										// the 30000 ms timeouts, while full codes show the start
										// message.
										if (type.length() < 56) {
											BlUtils.ringProgressDialog
													.setMessage(AddTVActivity.this
															.getResources()
															.getString(
																	R.string.authentication_count1)
															+ " 30 "
															+ AddTVActivity.this
																	.getResources()
																	.getString(
																			R.string.authentication_count2));
										} else
										{
											BlUtils.ringProgressDialog
													.setMessage(AddTVActivity.this
															.getResources()
															.getString(
																	R.string.start_authentication));
										}

									}
								});

								// Blocks this worker until authentication ends or 30000 ms pass. 0
								// is success, -1 failure, and any other value is treated as a user
								// cancel.
								int retResult = BlUtils.btToyThread
										.WaitAuthenticationFlow(
												30000,
												AccIdx,
												AccPWD,
												(type.length() < 56) ? true
														: false /* manual模式 */,
												(String) (type.subSequence(0,
														4)));

								// On success the entry is saved as BLE with isBLEValue 1, the link
								// thread is cancelled and the activity finishes with result 1 and
								// the name.
								if (retResult == 0) {

									isBLEValue = 1;
									save_tv();

									uiHandler.post(new Runnable() {
										public void run() {
											ToastUtils.makeText(AddTVActivity.this
													.getResources().getString(
															R.string.add_ble_success),
													getApplicationContext());
										}
									});

									Intent retintent = new Intent();
									retintent.putExtra("name",TV_name);
									setResult(1, retintent);

									BlUtils.btToyThread.cancel();

									uiHandler.post(new Runnable() {
										public void run() {
											BlUtils.ringProgressDialog.dismiss();
										}
									});

									finish();
									return;

								} else if (retResult == -1) {

									// Failure closes the dialog, cancels the link and finishes
									// without saving.
									uiHandler.post(new Runnable() {
										public void run() {
											BlUtils.ringProgressDialog.dismiss();
										}
									});
									BlUtils.btToyThread.cancel();

									ToastUtils.makeText(
											AddTVActivity.this
													.getResources()
													.getString(
															R.string.authentication_failed),
											getApplicationContext());

									finish();
									return;

								} else // 使用者自己取消,這裡要關閉動畫提示框
								{
									// Cancel closes the dialog, and execution then continues into
									// the classic connection below.
									BlUtils.btToyThread.cancel();

									uiHandler.post(new Runnable() {
										public void run() {
											BlUtils.ringProgressDialog.dismiss();
										}
									});

								}

							}// end of (BlUtils.ConnectLeBYbtDevWithTimeout(AddTVActivity.this,5000)
								// == 0) // connect
							else // BLE連線失敗,這裡關閉動畫提示框
							{
								// A BLE connect failure also falls through to the classic attempt.
								uiHandler.post(new Runnable() {
									public void run() {
										BlUtils.ringProgressDialog.dismiss();
									}
								});
							}

						}// end of (BlUtils.isBLEDeviceExist)

						Log.i("AddTVActivity", "BLE Support Check###End");

						// Connect Beign......................................................

						BlUtils.btDev = BlUtils.btAdapt.getRemoteDevice(pair_mac
								.toUpperCase()); // mac address

						// Classic path: the device is looked up by pair_mac. A bonded device is
						// connected directly. Otherwise, models matching the Build.MODEL prefix
						// check pair by hand and all others pair through searchDevices.
						if (BlUtils.btDev.getBondState() == BluetoothDevice.BOND_BONDED) // 已绑定,直接连接
						{  

							uiHandler.post(new Runnable() {
								public void run() {

									BlUtils.ringProgressDialog = ProgressDialog
											.show(AddTVActivity.this,
													getResources().getString(
															R.string.wait_prompt),
													AddTVActivity.this
															.getResources()
															.getString(
																	R.string.remote_conntecting),
													true);
									BlUtils.ringProgressDialog
											.setCancelable(false);
								}
							});

							// 判別身分並連線...

							byte[] randPasswd = new byte[16];
							byte[] AccPWD = new byte[16];
							int AccIdx;

							new SecureRandom().nextBytes(randPasswd);

							// The account is taken from the code exactly as in the BLE path.
							if (type.length() >= 56) /* 非手動模式 */{
								Log.i("AddTVActivity",
										"type.legth()=" + type.length());

								AccIdx = Integer.parseInt(type.substring(20, 24),
										16); // 2Byte Index
								Log.i("AccIdx", AccIdx + "");
								for (int i = 0; i < 16; i++) {
									AccPWD[i] = (byte) (Integer.parseInt(
											type.substring(24 + 2 * i, 24 + 2
													* i + 2), 16));
								}

							} else
							/* 手動模式 */{
								Log.i("AddTVActivity",
										"type.legth()=" + type.length());

								AccIdx = 0;
								// 產生隨機PWD
								AccPWD = randPasswd;
							}

							Log.i("AddTVActivity", "AccIdx=" + AccIdx);

							try {

								// Pauses for one second, then tries a secure RFCOMM socket to
								// BlUtils.SPP_UUID first.
								Thread.sleep(1000);

								try {
									BlUtils.btSocket = BlUtils.btDev
											.createRfcommSocketToServiceRecord(BlUtils.SPP_UUID);
									BlUtils.btSocket.connect();
								} catch (IOException e) {
									e.printStackTrace();
									Log.e("ContentFragment", "連線失敗1-1");
									try {
										// If the secure connect fails, models matching the prefix
										// check give up with an IOException. Others retry through
										// reflection with the hidden createInsecureRfcommSocket on
										// channel 1, and any reflection failure becomes an
										// IOException for the outer catch.
										if (Build.MODEL
												.startsWith("InFocus")) {
											Log.e("ContentFragment", "連線失敗1-2");

											throw new IOException("連接失敗1-2...");

										} else {
											Method m = BlUtils.btDev.getClass()
													.getMethod(
															"createInsecureRfcommSocket",
															new Class[] { int.class });
											BlUtils.btSocket = (BluetoothSocket) m
													.invoke(BlUtils.btDev, 1);
											BlUtils.btSocket.connect();
										}

									} catch (NoSuchMethodException e1) {
										e1.printStackTrace();
										Log.e("ContentFragment", "連線失敗1-3");

										throw new IOException("連接失敗1-3...");

									} catch (IllegalArgumentException e1) {
										e1.printStackTrace();
										Log.e("ContentFragment", "連線失敗1-4");

										throw new IOException("連接失敗1-4...");

									} catch (IllegalAccessException e1) {
										e1.printStackTrace();
										Log.e("ContentFragment", "連線失敗1-5");

										throw new IOException("連接失敗1-5...");

									} catch (InvocationTargetException e1) {
										e1.printStackTrace();
										Log.e("ContentFragment", "連線失敗1-6");

										throw new IOException("連接失敗1-6...");
									}
								}

								// Reached only when a connect succeeded. This static flag gates
								// authentication and the final cancel.
								BlUtils.isBTConnected = true;
								Log.i("AddTVActivity", "連接成功...");

								// 配对成功,發起驗證流程
								Log.i("AuthDevice", "開始");

								uiHandler.post(new Runnable() {
									public void run() {

										ToastUtils.makeText(
												AddTVActivity.this.getResources()
														.getString(
																R.string.remote_connect_success),
												getApplicationContext());

										if (type.length() < 56) {
											BlUtils.ringProgressDialog
													.setMessage(AddTVActivity.this
															.getResources()
															.getString(
																	R.string.authentication_count1)
															+ " 30 "
															+ AddTVActivity.this
																	.getResources()
																	.getString(
																			R.string.authentication_count2));
										} else
										{
											BlUtils.ringProgressDialog
													.setMessage(AddTVActivity.this
															.getResources()
															.getString(
																	R.string.start_authentication));
										}

									}
								});

								if (BlUtils.isBTConnected) {

									BlUtils.ThreadBindSock((String) (type
											.subSequence(0, 4)));

									BlUtils.btToyThread.start();
									BlUtils.EnableTimeoutMonitor(AddTVActivity.this,
											30000); // 30sec

									// Uses the same 30-second authentication as the BLE path, with
									// the manual flag set for codes under 56 characters.
									if ((BlUtils.btToyThread.WaitAuthenticationFlow(
											30000,
											AccIdx,
											AccPWD,
											(type.length() < 56) ? true : false, /* 手動 */
											(String) (type.subSequence(0, 4))) == 0)) {

										// Success saves the entry as non-BLE and returns result 1
										// with the name.
										isBLEValue = 0;
										save_tv();

										// 加入訊息
										uiHandler.post(new Runnable() {
											public void run() {
												ToastUtils.makeText(AddTVActivity.this
														.getResources().getString(
																R.string.add_remote_success),
														getApplicationContext());
											}
										});
										
										Intent retintent = new Intent();
								        retintent.putExtra("name",TV_name);
										 setResult(1, retintent);
										finish();

									} else {

										uiHandler.post(new Runnable() {
											public void run() {

												ToastUtils.makeText(
														AddTVActivity.this
																.getResources()
																.getString(
																		R.string.authentication_failed),
														getApplicationContext());
											}
										});
									}

								}

								Log.i("AuthDevice", "結束");

							} catch (IOException e) {
								// A connect failure only shows a toast. The dialog is still
								// dismissed and the activity finished below.
								Log.e("AuthDevice", "連線失敗!!");

								e.printStackTrace();

								uiHandler.post(new Runnable() {
									public void run() {
										ToastUtils
												.makeText(
														AddTVActivity.this
																.getResources()
																.getString(
																		R.string.remote_connect_failed),
														getApplicationContext());
									}
								});

							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							// Dismissing the dialog, cancelling the link and finishing run after
							// every outcome of the bonded path.
							uiHandler.post(new Runnable() {
								public void run() {
									BlUtils.ringProgressDialog.dismiss();
								}
							});

							if (BlUtils.isBTConnected) {
								BlUtils.btToyThread.cancel();
							}

							finish();

						} // end of if(btDev.getBondState() ==
							// BluetoothDevice.BOND_BONDED)
						else {


							// Models matching the prefix check pair by hand. A dialog shows the
							// PIN from the code, then a secure RFCOMM connect is made, with no
							// insecure fallback.
							if (Build.MODEL.startsWith("InFocus")) // 手動配對
							{
								// //配对前,先加入訊息Begin

								uiHandler.post(new Runnable() {
									public void run() {

										// The dialog uses myContext, the same activity as
										// AddTVActivity.this.
										BlUtils.ringProgressDialog = ProgressDialog
												.show(myContext /*
																 * context
																 */,
														getResources()
																.getString(
																		R.string.wait_prompt) /*
																							 * title
																							 */,
														AddTVActivity.this
																.getResources()
																.getString(
																		R.string.remote_conntecting) /*
																									 * Message
																									 */,
														true /*
															 * Indeterminate
															 * duration
															 */);

										BlUtils.ringProgressDialog
												.setCancelable(false);
									}
								});

								byte[] randPasswd = new byte[16];
								byte[] AccPWD = new byte[16];
								int AccIdx;

								new SecureRandom().nextBytes(randPasswd);

								// The account is parsed from the code the same way as in the other
								// paths.
								if (type.length() >= 56) /* 非手動模式 */{
									Log.i("AddTVActivity", "type.legth()="
											+ type.length());

									AccIdx = Integer.parseInt(
											type.substring(20, 24), 16); // 2Byte
																			// Index
									Log.i("AccIdx", AccIdx + "");
									for (int i = 0; i < 16; i++) {
										AccPWD[i] = (byte) (Integer.parseInt(
												type.substring(24 + 2 * i,
														24 + 2 * i + 2), 16));
									}

								} else
								/* 手動模式 */{
									Log.i("AddTVActivity", "type.legth()="
											+ type.length());

									AccIdx = 0;
									// 產生隨機PWD
									AccPWD = randPasswd;
								}

								Log.i("AddTVActivity", "AccIdx=" + AccIdx);

								try {

									Thread.sleep(1000);

									try {
										// Called from this worker thread with the pairing prompt
										// and pair_pin on its own line, then a secure connect
										// follows.
										BlUtils.WaitConfirmMsgDialog(myContext,
												getResources().getString(
														R.string.manual_pair),
												getResources().getString(
														R.string.pair_input_prompt1)
														+ "\n" + pair_pin);

										BlUtils.btSocket = BlUtils.btDev
												.createRfcommSocketToServiceRecord(BlUtils.SPP_UUID);
										BlUtils.btSocket.connect();

										Thread.sleep(1000);

									} catch (IOException e) {
										Log.e("AuthDevice", "手動配對連線失敗!!");
										e.printStackTrace();

										throw new IOException("手動配對連線失敗2-1...");
									}

									// Only a successful connect reaches this flag. Any IOException
									// jumps to the failure toast instead.
									BlUtils.isBTConnected = true;
									Log.i("AddTVActivity", "連接成功...");

									// 配对成功,發起驗證流程
									Log.i("AuthDevice", "開始");

									uiHandler.post(new Runnable() {
										public void run() {

											ToastUtils.makeText(
													AddTVActivity.this
															.getResources()
															.getString(
																	R.string.remote_connect_success),
													getApplicationContext());

											if (type.length() < 56) {
												BlUtils.ringProgressDialog
														.setMessage(AddTVActivity.this
																.getResources()
																.getString(
																		R.string.authentication_count1)
																+ " 30 "
																+ AddTVActivity.this
																		.getResources()
																		.getString(
																				R.string.authentication_count2));
											} else
											{
												BlUtils.ringProgressDialog
														.setMessage(AddTVActivity.this
																.getResources()
																.getString(
																		R.string.start_authentication));
											}

										}
									});

									if (BlUtils.isBTConnected) {

										BlUtils.ThreadBindSock((String) (type
												.subSequence(0, 4)));
										BlUtils.btToyThread.start();
										BlUtils.EnableTimeoutMonitor(
												AddTVActivity.this, 30000); // 30sec
										// Success saves with isBLEValue 0, shows the added toast
										// and finishes with result 1. Failure only shows a toast.
										if ((BlUtils.btToyThread
												.WaitAuthenticationFlow(
														30000,
														AccIdx,
														AccPWD,
														(type.length() < 56) ? true
																: false /*
																		 * 手動
																		 */,
														(String) (type
																.subSequence(0, 4))) == 0)) {

											// 保存資料庫Begin............
											isBLEValue = 0;
											save_tv();
											// 加入訊息
											uiHandler.post(new Runnable() {
												public void run() {
													ToastUtils
															.makeText(
																	AddTVActivity.this
																			.getResources()
																			.getString(
																					R.string.add_remote_success),
																	getApplicationContext());
												}
											});
											// 保存資料庫End............
											
											Intent retintent = new Intent();
									        retintent.putExtra("name",TV_name);
											 setResult(1, retintent);
											finish();

										} else {

											uiHandler.post(new Runnable() {
												public void run() {

													ToastUtils
															.makeText(
																	AddTVActivity.this
																			.getResources()
																			.getString(
																					R.string.authentication_failed),
																	getApplicationContext());
												}
											});
										}

									}

									Log.i("AuthDevice", "結束");

								} catch (IOException e) {
									Log.e("AuthDevice", "連線失敗!!");
									e.printStackTrace();

									uiHandler.post(new Runnable() {
										public void run() {
											ToastUtils.makeText(AddTVActivity.this
													.getResources()
													.getString(R.string.remote_connect_failed),
													getApplicationContext());
										}
									});

								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								// Cleanup runs after every outcome: dismiss the dialog, cancel the
								// link thread if one was bound, and finish.
								uiHandler.post(new Runnable() {
									public void run() {
										BlUtils.ringProgressDialog.dismiss();
									}
								});

								if (BlUtils.btToyThread != null && BlUtils.isBTConnected) {
									BlUtils.btToyThread.cancel();
								}

								finish();

							} else // 自動回覆pair
							{

								// 配对前,先加入訊息Begin
								pairHandler.post(new Runnable() {
									public void run() {

										// All other models pair automatically. The dialog goes
										// through pairHandler, searchDevices is registered, and
										// ClsUtils.pair starts the bond. Connecting and
										// authentication continue in searchDevices once the bond
										// reaches BOND_BONDED.
										BlUtils.ringProgressDialog = ProgressDialog
												.show(AddTVActivity.this /*
																		 * context
																		 */,
														getResources()
																.getString(
																		R.string.wait_prompt) /*
																							 * title
																							 */,
														AddTVActivity.this
																.getResources()
																.getString(
																		R.string.start_auto_pair) /*
																									 * Message
																									 */,
														true /*
															 * Indeterminate
															 * duration
															 */);

										BlUtils.ringProgressDialog
												.setCancelable(false);
									}
								});

								// 配对前,先加入訊息End
								autopairState = 0;

								// The pairing-request action is a literal string, and the receiver
								// matches the same literal.
								String ACTION_PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";
								// 註冊Receiver來獲取藍芽設備配對狀態的更改
								IntentFilter intent = new IntentFilter();
								// Device-found and adapter broadcasts are also subscribed, but the
								// receiver acts only on bond changes and pairing requests.
								intent.addAction(BluetoothDevice.ACTION_FOUND);
								intent.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);// 狀態改變的廣播
								intent.addAction(ACTION_PAIRING_REQUEST);

								intent.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
								intent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

								AddTVActivity.this.registerReceiver(
										searchDevices, intent);

								// Set right after registering, so onDestroy and the receiver each
								// unregister at most once.
								regReceiverFlag = true;

								// Starts pairing with the MAC and PIN from the code. This worker
								// thread ends here, and searchDevices takes over.
								ClsUtils.pair(pair_mac, pair_pin);

							}
						}

						// connect end.......................................................

					}
				}).start(); // new Thread end.....................

				// Logged as soon as the thread has started, not when pairing ends.
				Log.i("AddTVActivity", "###AutoPair###End");
			} else // 手動模式
			{
				// Empty code: no pairing. The entry is saved at once as non-BLE with the default
				// account, and result 1 is returned with an empty type.
				isBLEValue = 0;

				// 保存資料庫Begin
				save_tv();
				// 保存資料庫End

				Toast.makeText(
						this,
						this.getResources()
								.getString(R.string.new_test_success),
						Toast.LENGTH_SHORT).show();

				Intent retintent = new Intent();
		        retintent.putExtra("name",name1);
				retintent.putExtra("type","");
				 setResult(1, retintent);
				 finish();
				
			}

		}
	}

	/**
	 * Stores three stacked square buttons, UP, STOP and DOWN, as type-1 key rows. The side is the
	 * smaller of 4/5 of the width and 4/5 of (height - 120) split over three. On 1080x1920 that is
	 * min(864, 480) = 480, with left 300 and tops 180, 660 and 1140.
	 */
	private void NewRollShutterKey(Television tv) {
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();

		int screenWidth;
		int CalcSize;

		int Size1;
		int Size2;

		int GroupLeft;
		int GroupTop;

		// 計算版面Begin
		Log.i("AddTVActivity", "###NewRollShutterKey###Begin");

		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		Size1 = (screenWidth) * 4 / 5;
		Size2 = (screenHeight - 120) * 4 / 5 / 3;

		CalcSize = (((Size1) > (Size2)) ? (Size2) : (Size1));

		Log.i("AddTVActivity", "screenWidth=" + screenWidth);
		Log.i("AddTVActivity", "screenHeight=" + screenHeight);

		Log.i("AddTVActivity", "size1=" + Size1);
		Log.i("AddTVActivity", "size2=" + Size2);
		Log.i("AddTVActivity", "CalcSize=" + CalcSize);

		// Key ids are the current time in milliseconds plus 0, 1 and 2, which keeps the ids from
		// one call distinct.
		Calendar c = Calendar.getInstance(); // 日期物件

		final TextView keyTextViewUP = new TextView(this);
		final TextView keyTextViewSTOP;
		final TextView keyTextViewDOWN;

		// 依照解析度, 計算版面配置
		final RelativeLayout.LayoutParams paramUP;
		final RelativeLayout.LayoutParams paramSTOP;
		final RelativeLayout.LayoutParams paramDOWN;

		// 先計算各項座標TAG
		long StartID = c.getTimeInMillis();

		// 編排Layout

		GroupTop = (screenHeight - 120 - CalcSize * 3) / 2;
		// Centres the square column: top is half of what remains after three squares and the 120
		// px band, and left is half of what remains after one square.
		GroupLeft = (screenWidth - CalcSize) / 2;

		// 編排版面Begin

		paramUP = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		paramSTOP = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		paramDOWN = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		keyTextViewUP.setTag(StartID);
		paramUP.topMargin = GroupTop;
		paramUP.leftMargin = GroupLeft;

		Log.i("AddTVActivity", "paramsUP.topMargin=" + paramUP.topMargin);
		Log.i("AddTVActivity", "paramsUP.leftMargin=" + paramUP.leftMargin);
		paramUP.height = CalcSize;
		paramUP.width = CalcSize;

		keyTextViewUP.setLayoutParams(paramUP);

		keyTextViewUP.setBackgroundResource(R.drawable.key);
		keyTextViewUP.setGravity(Gravity.CENTER);
		keyTextViewUP.setTextColor(Color.WHITE);

		keyTextViewSTOP = new TextView(this);

		keyTextViewSTOP.setTag(StartID + 1);
		paramSTOP.topMargin = GroupTop + CalcSize;
		paramSTOP.leftMargin = GroupLeft;

		Log.i("AddTVActivity", "paramsSTOP.topMargin=" + paramSTOP.topMargin);
		Log.i("AddTVActivity", "paramsSTOP.leftMargin=" + paramSTOP.leftMargin);

		paramSTOP.height = CalcSize;
		paramSTOP.width = CalcSize;

		keyTextViewSTOP.setLayoutParams(paramSTOP);

		keyTextViewSTOP.setBackgroundResource(R.drawable.key);
		keyTextViewSTOP.setGravity(Gravity.CENTER);
		keyTextViewSTOP.setTextColor(Color.WHITE);

		keyTextViewDOWN = new TextView(this);

		keyTextViewDOWN.setTag(StartID + 2);
		paramDOWN.topMargin = CalcSize * 2 + GroupTop;
		paramDOWN.leftMargin = GroupLeft;

		Log.i("AddTVActivity", "paramsDOWN.topMargin=" + paramDOWN.topMargin);
		Log.i("AddTVActivity", "paramsDOWN.leftMargin=" + paramDOWN.leftMargin);

		paramDOWN.height = CalcSize;
		paramDOWN.width = CalcSize;

		keyTextViewDOWN.setLayoutParams(paramDOWN);

		keyTextViewDOWN.setBackgroundResource(R.drawable.key);
		keyTextViewDOWN.setGravity(Gravity.CENTER);
		keyTextViewDOWN.setTextColor(Color.WHITE);

		// 開始保存UP按鍵資訊至DB
		Key keyUP = new Key();
		keyUP.setKeyId(keyTextViewUP.getTag().toString());
		Log.i("AddTVActivity", "c.getTimeInMillis()=" + c.getTimeInMillis());

		// Top, left and size come from the computed params. Bottom and right are read from a
		// TextView that has not been attached or laid out.
		keyUP.setTop(paramUP.topMargin);
		keyUP.setBottom(keyTextViewUP.getBottom());
		keyUP.setRight(keyTextViewUP.getRight());
		keyUP.setLeft(paramUP.leftMargin);
		keyUP.setSize(paramUP.width);
		keyUP.setName("UP");
		keyUP.setIsDelete(0);
		keyUP.setType(1);
		keyUP.setTvId(tv.getId());
		// Each insert goes through a new KeyUtils instance, and every row is linked to tv's id.
		KeyUtils.newInstance(this).insert(keyUP);

		// 開始保存STOP按鍵資訊至DB
		Key keySTOP = new Key();
		keySTOP.setKeyId(keyTextViewSTOP.getTag().toString());
		Log.i("AddTVActivity", "c.getTimeInMillis()=" + c.getTimeInMillis());

		keySTOP.setTop(paramSTOP.topMargin);
		keySTOP.setBottom(keyTextViewSTOP.getBottom());
		keySTOP.setRight(keyTextViewSTOP.getRight());
		keySTOP.setLeft(paramSTOP.leftMargin);
		keySTOP.setSize(paramSTOP.width);
		keySTOP.setName("STOP");
		keySTOP.setIsDelete(0);
		keySTOP.setType(1);
		keySTOP.setTvId(tv.getId());
		KeyUtils.newInstance(this).insert(keySTOP);

		// 開始保存DOWN按鍵資訊至DB
		Key keyDOWN = new Key();
		keyDOWN.setKeyId(keyTextViewDOWN.getTag().toString());
		Log.i("AddTVActivity", "c.getTimeInMillis()=" + c.getTimeInMillis());

		keyDOWN.setTop(paramDOWN.topMargin);
		keyDOWN.setBottom(keyTextViewDOWN.getBottom());
		keyDOWN.setRight(keyTextViewDOWN.getRight());
		keyDOWN.setLeft(paramDOWN.leftMargin);
		keyDOWN.setSize(paramDOWN.width);
		keyDOWN.setName("DOWN");
		keyDOWN.setIsDelete(0);
		keyDOWN.setType(1);
		keyDOWN.setTvId(tv.getId());
		KeyUtils.newInstance(this).insert(keyDOWN);

		Log.i("AddTVActivity", "###NewRollShutterKey###End");
	}

	/**
	 * Two square buttons, UnLock and Lock, in one column. It uses the three-button size and
	 * origin, then places UnLock a quarter square below the group top and Lock 1.5 squares below
	 * it. On 1080x1920 the tops are 300 and 900, at left 300.
	 */
	private void NewGersonKey(Television tv) {

		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();

		int screenWidth;
		int CalcSize;

		int Size1;
		int Size2;

		int GroupLeft;
		int GroupTop;

		// 計算版面Begin
		Log.i("AddTVActivity", "###NewGersonKey###Begin");

		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		Size1 = (screenWidth) * 4 / 5;
		Size2 = (screenHeight - 120) * 4 / 5 / 3;

		CalcSize = (((Size1) > (Size2)) ? (Size2) : (Size1));

		Log.i("AddTVActivity", "screenWidth=" + screenWidth);
		Log.i("AddTVActivity", "screenHeight=" + screenHeight);

		Log.i("AddTVActivity", "size1=" + Size1);
		Log.i("AddTVActivity", "size2=" + Size2);
		Log.i("AddTVActivity", "CalcSize=" + CalcSize);

		Calendar c = Calendar.getInstance(); // 日期物件

		final TextView keyTextViewUNLOCK = new TextView(this);
		final TextView keyTextViewLOCK;

		// 依照解析度, 計算版面配置
		final RelativeLayout.LayoutParams paramUNLOCK;
		final RelativeLayout.LayoutParams paramLOCK;

		// 先計算各項座標TAG
		long StartID = c.getTimeInMillis();

		// 編排Layout
		GroupTop = (screenHeight - 120 - CalcSize * 3) / 2;
		GroupLeft = (screenWidth - CalcSize) / 2;
		// 編排版面Begin
        paramUNLOCK = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		paramLOCK = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		keyTextViewUNLOCK.setTag(StartID);
		paramUNLOCK.topMargin = CalcSize / 4 + GroupTop;
		paramUNLOCK.leftMargin = GroupLeft;
		Log.i("AddTVActivity", "paramsUP.topMargin=" + paramUNLOCK.topMargin);
		Log.i("AddTVActivity", "paramsUP.leftMargin=" + paramUNLOCK.leftMargin);
		paramUNLOCK.height = CalcSize;
		paramUNLOCK.width = CalcSize;
		keyTextViewUNLOCK.setLayoutParams(paramUNLOCK);
		keyTextViewUNLOCK.setBackgroundResource(R.drawable.key);
		keyTextViewUNLOCK.setGravity(Gravity.CENTER);
		keyTextViewUNLOCK.setTextColor(Color.WHITE);

		keyTextViewLOCK = new TextView(this);

		keyTextViewLOCK.setTag(StartID + 1);
		paramLOCK.topMargin = CalcSize * 3 / 2 + GroupTop;
		paramLOCK.leftMargin = GroupLeft;

		Log.i("AddTVActivity", "paramsSTOP.topMargin=" + paramLOCK.topMargin);
		Log.i("AddTVActivity", "paramsSTOP.leftMargin=" + paramLOCK.leftMargin);
		paramLOCK.height = CalcSize;
		paramLOCK.width = CalcSize;
		keyTextViewLOCK.setLayoutParams(paramLOCK);
		keyTextViewLOCK.setBackgroundResource(R.drawable.key);
		keyTextViewLOCK.setGravity(Gravity.CENTER);
		keyTextViewLOCK.setTextColor(Color.WHITE);

		// 開始保存UnLock按鍵資訊至DB
		Key keyUNLOCK = new Key();
		keyUNLOCK.setKeyId(keyTextViewUNLOCK.getTag().toString());
		Log.i("AddTVActivity", "c.getTimeInMillis()=" + c.getTimeInMillis());
		keyUNLOCK.setTop(paramUNLOCK.topMargin);
		keyUNLOCK.setBottom(keyTextViewUNLOCK.getBottom());
		keyUNLOCK.setRight(keyTextViewUNLOCK.getRight());
		keyUNLOCK.setLeft(paramUNLOCK.leftMargin);
		keyUNLOCK.setSize(paramUNLOCK.width);
		keyUNLOCK.setName("UnLock");
		keyUNLOCK.setIsDelete(0);
		keyUNLOCK.setType(1);
		keyUNLOCK.setTvId(tv.getId());
		KeyUtils.newInstance(this).insert(keyUNLOCK);
		// 開始保存Lock按鍵資訊至DB
		Key keyLOCK = new Key();
		keyLOCK.setKeyId(keyTextViewLOCK.getTag().toString());
		Log.i("AddTVActivity", "c.getTimeInMillis()=" + c.getTimeInMillis());
		keyLOCK.setTop(paramLOCK.topMargin);
		keyLOCK.setBottom(keyTextViewLOCK.getBottom());
		keyLOCK.setRight(keyTextViewLOCK.getRight());
		keyLOCK.setLeft(paramLOCK.leftMargin);
		keyLOCK.setSize(paramLOCK.width);
		keyLOCK.setName("Lock");
		keyLOCK.setIsDelete(0);
		keyLOCK.setType(1);
		keyLOCK.setTvId(tv.getId());
		KeyUtils.newInstance(this).insert(keyLOCK);

		Log.i("AddTVActivity", "###NewGersonKey###End");
	}
	/**
	 * Same two-button UnLock/Lock layout and rows as NewGersonKey. save_tv uses it for two-key
	 * doors, PID_TwoKeyCCS and, when editing, one-key doors.
	 */
	private void NewCommonKey(Television tv) {

		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();

		int screenWidth;
		int CalcSize;

		int Size1;
		int Size2;

		int GroupLeft;
		int GroupTop;

		// 計算版面Begin
		Log.i("AddTVActivity", "###NewGersonKey###Begin");

		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		Size1 = (screenWidth) * 4 / 5;
		Size2 = (screenHeight - 120) * 4 / 5 / 3;

		CalcSize = (((Size1) > (Size2)) ? (Size2) : (Size1));

		Log.i("AddTVActivity", "screenWidth=" + screenWidth);
		Log.i("AddTVActivity", "screenHeight=" + screenHeight);

		Log.i("AddTVActivity", "size1=" + Size1);
		Log.i("AddTVActivity", "size2=" + Size2);
		Log.i("AddTVActivity", "CalcSize=" + CalcSize);

		Calendar c = Calendar.getInstance(); // 日期物件

		final TextView keyTextViewUNLOCK = new TextView(this);
		final TextView keyTextViewLOCK;

		// 依照解析度, 計算版面配置
		final RelativeLayout.LayoutParams paramUNLOCK;
		final RelativeLayout.LayoutParams paramLOCK;

		// 先計算各項座標TAG
		long StartID = c.getTimeInMillis();

		// 編排Layout
		GroupTop = (screenHeight - 120 - CalcSize * 3) / 2;
		GroupLeft = (screenWidth - CalcSize) / 2;
		// 編排版面Begin
        paramUNLOCK = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		paramLOCK = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		keyTextViewUNLOCK.setTag(StartID);
		paramUNLOCK.topMargin = CalcSize / 4 + GroupTop;
		paramUNLOCK.leftMargin = GroupLeft;
		Log.i("AddTVActivity", "paramsUP.topMargin=" + paramUNLOCK.topMargin);
		Log.i("AddTVActivity", "paramsUP.leftMargin=" + paramUNLOCK.leftMargin);
		paramUNLOCK.height = CalcSize;
		paramUNLOCK.width = CalcSize;
		keyTextViewUNLOCK.setLayoutParams(paramUNLOCK);
		keyTextViewUNLOCK.setBackgroundResource(R.drawable.key);
		keyTextViewUNLOCK.setGravity(Gravity.CENTER);
		keyTextViewUNLOCK.setTextColor(Color.WHITE);

		keyTextViewLOCK = new TextView(this);

		keyTextViewLOCK.setTag(StartID + 1);
		paramLOCK.topMargin = CalcSize * 3 / 2 + GroupTop;
		paramLOCK.leftMargin = GroupLeft;

		Log.i("AddTVActivity", "paramsSTOP.topMargin=" + paramLOCK.topMargin);
		Log.i("AddTVActivity", "paramsSTOP.leftMargin=" + paramLOCK.leftMargin);
		paramLOCK.height = CalcSize;
		paramLOCK.width = CalcSize;
		keyTextViewLOCK.setLayoutParams(paramLOCK);
		keyTextViewLOCK.setBackgroundResource(R.drawable.key);
		keyTextViewLOCK.setGravity(Gravity.CENTER);
		keyTextViewLOCK.setTextColor(Color.WHITE);

		// 開始保存UnLock按鍵資訊至DB
		Key keyUNLOCK = new Key();
		keyUNLOCK.setKeyId(keyTextViewUNLOCK.getTag().toString());
		Log.i("AddTVActivity", "c.getTimeInMillis()=" + c.getTimeInMillis());
		keyUNLOCK.setTop(paramUNLOCK.topMargin);
		keyUNLOCK.setBottom(keyTextViewUNLOCK.getBottom());
		keyUNLOCK.setRight(keyTextViewUNLOCK.getRight());
		keyUNLOCK.setLeft(paramUNLOCK.leftMargin);
		keyUNLOCK.setSize(paramUNLOCK.width);
		keyUNLOCK.setName("UnLock");
		keyUNLOCK.setIsDelete(0);
		keyUNLOCK.setType(1);
		keyUNLOCK.setTvId(tv.getId());
		KeyUtils.newInstance(this).insert(keyUNLOCK);
		// 開始保存Lock按鍵資訊至DB
		Key keyLOCK = new Key();
		keyLOCK.setKeyId(keyTextViewLOCK.getTag().toString());
		Log.i("AddTVActivity", "c.getTimeInMillis()=" + c.getTimeInMillis());
		keyLOCK.setTop(paramLOCK.topMargin);
		keyLOCK.setBottom(keyTextViewLOCK.getBottom());
		keyLOCK.setRight(keyTextViewLOCK.getRight());
		keyLOCK.setLeft(paramLOCK.leftMargin);
		keyLOCK.setSize(paramLOCK.width);
		keyLOCK.setName("Lock");
		keyLOCK.setIsDelete(0);
		keyLOCK.setType(1);
		keyLOCK.setTvId(tv.getId());
		KeyUtils.newInstance(this).insert(keyLOCK);

		Log.i("AddTVActivity", "###NewGersonKey###End");
	}

	/**
	 * One UnLock button. The group top is centred for a single square, (height - 120 - size) / 2,
	 * and a quarter square is added. With 1080x1920 and size 480 that gives 660 + 120 = 780, at
	 * left 300.
	 */
	private void NewOneKey(Television tv) {
		

		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();

		int screenWidth;
		int CalcSize;

		int Size1;
		int Size2;

		int GroupLeft;
		int GroupTop;

		// 計算版面Begin
		Log.i("AddTVActivity", "###NewGersonKey###Begin");

		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		Size1 = (screenWidth) * 4 / 5;
		Size2 = (screenHeight - 120) * 4 / 5 / 3;

		CalcSize = (((Size1) > (Size2)) ? (Size2) : (Size1));

		Log.i("AddTVActivity", "screenWidth=" + screenWidth);
		Log.i("AddTVActivity", "screenHeight=" + screenHeight);

		Log.i("AddTVActivity", "size1=" + Size1);
		Log.i("AddTVActivity", "size2=" + Size2);
		Log.i("AddTVActivity", "CalcSize=" + CalcSize);

		Calendar c = Calendar.getInstance(); // 日期物件

		final TextView keyTextViewUNLOCK = new TextView(this);
		final TextView keyTextViewLOCK = new TextView(this);

		// 依照解析度, 計算版面配置
		final RelativeLayout.LayoutParams paramUNLOCK;
		final RelativeLayout.LayoutParams paramLOCK;

		// 先計算各項座標TAG
		long StartID = c.getTimeInMillis();

		// 編排Layout
		GroupTop = (screenHeight - 120 - CalcSize * 1 ) / 2;
		GroupLeft = (screenWidth - CalcSize) / 2;
		// 編排版面Begin
        paramUNLOCK = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		paramLOCK = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		keyTextViewUNLOCK.setTag(StartID);
		paramUNLOCK.topMargin = CalcSize / 4 + GroupTop;
		paramUNLOCK.leftMargin = GroupLeft;
		Log.i("AddTVActivity", "paramsUP.topMargin=" + paramUNLOCK.topMargin);
		Log.i("AddTVActivity", "paramsUP.leftMargin=" + paramUNLOCK.leftMargin);
		paramUNLOCK.height = CalcSize;
		paramUNLOCK.width = CalcSize;
		keyTextViewUNLOCK.setLayoutParams(paramUNLOCK);
		keyTextViewUNLOCK.setBackgroundResource(R.drawable.key);
		keyTextViewUNLOCK.setGravity(Gravity.CENTER);
		keyTextViewUNLOCK.setTextColor(Color.WHITE);
 
		// 開始保存UnLock按鍵資訊至DB
		Key keyUNLOCK = new Key();
		keyUNLOCK.setKeyId(keyTextViewUNLOCK.getTag().toString());
		Log.i("AddTVActivity", "c.getTimeInMillis()=" + c.getTimeInMillis());
		keyUNLOCK.setTop(paramUNLOCK.topMargin);
		keyUNLOCK.setBottom(keyTextViewUNLOCK.getBottom());
		keyUNLOCK.setRight(keyTextViewUNLOCK.getRight());
		keyUNLOCK.setLeft(paramUNLOCK.leftMargin);
		keyUNLOCK.setSize(paramUNLOCK.width);
		keyUNLOCK.setName("UnLock");
		keyUNLOCK.setIsDelete(0);
		keyUNLOCK.setType(1);
		keyUNLOCK.setTvId(tv.getId());
		KeyUtils.newInstance(this).insert(keyUNLOCK);

		Log.i("AddTVActivity", "###NewGersonKey###End");
	}

	/**
	 * UnLock, Lock and Trunk stacked one square apart as in NewRollShutterKey, but each drawn at
	 * 95% of the square. With size 480 each is 456 px with tops 180, 660 and 1140, leaving a 24 px
	 * gap between buttons.
	 */
	private void NewThreeKeyCCS(Television tv) {

		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();

		int screenWidth;
		int CalcSize;

		int Size1;
		int Size2;

		int GroupLeft;
		int GroupTop;

		// 計算版面Begin
		Log.i("AddTVActivity", "###NewThreeKeyCCS###Begin");

		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		Size1 = (screenWidth) * 4 / 5;
		Size2 = (screenHeight - 120) * 4 / 5 / 3;

		CalcSize = (((Size1) > (Size2)) ? (Size2) : (Size1));

		Log.i("AddTVActivity", "screenWidth=" + screenWidth);
		Log.i("AddTVActivity", "screenHeight=" + screenHeight);

		Log.i("AddTVActivity", "size1=" + Size1);
		Log.i("AddTVActivity", "size2=" + Size2);
		Log.i("AddTVActivity", "CalcSize=" + CalcSize);

		Calendar c = Calendar.getInstance(); // 日期物件

		final TextView keyTextViewUNLOCK = new TextView(this);
		final TextView keyTextViewLOCK;
		final TextView keyTextViewTRUNK;

		// 依照解析度, 計算版面配置
		final RelativeLayout.LayoutParams paramUNLOCK;
		final RelativeLayout.LayoutParams paramLOCK;
		final RelativeLayout.LayoutParams paramTRUNK;

		// 先計算各項座標TAG
		long StartID = c.getTimeInMillis();

		// 編排Layout

		GroupTop = (screenHeight - 120 - CalcSize * 3) / 2;
		GroupLeft = (screenWidth - CalcSize) / 2;

		// 編排版面Begin

		paramUNLOCK = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		paramLOCK = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		paramTRUNK = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		keyTextViewUNLOCK.setTag(StartID);
		paramUNLOCK.topMargin = GroupTop;
		paramUNLOCK.leftMargin = GroupLeft;

		Log.i("AddTVActivity", "paramsUP.topMargin=" + paramUNLOCK.topMargin);
		Log.i("AddTVActivity", "paramsUP.leftMargin=" + paramUNLOCK.leftMargin);
		// Integer math scales before dividing, so 480*95/100 gives exactly 456 and no precision is
		// lost.
		paramUNLOCK.height = CalcSize*95/100;
		paramUNLOCK.width = CalcSize*95/100;

		keyTextViewUNLOCK.setLayoutParams(paramUNLOCK);

		keyTextViewUNLOCK.setBackgroundResource(R.drawable.key);
		keyTextViewUNLOCK.setGravity(Gravity.CENTER);
		keyTextViewUNLOCK.setTextColor(Color.WHITE);

		keyTextViewLOCK = new TextView(this);

		keyTextViewLOCK.setTag(StartID + 1);
		paramLOCK.topMargin = GroupTop + CalcSize;
		paramLOCK.leftMargin = GroupLeft;

		Log.i("AddTVActivity", "paramsSTOP.topMargin=" + paramLOCK.topMargin);
		Log.i("AddTVActivity", "paramsSTOP.leftMargin=" + paramLOCK.leftMargin);

		paramLOCK.height = CalcSize*95/100;
		paramLOCK.width = CalcSize*95/100;

		keyTextViewLOCK.setLayoutParams(paramLOCK);

		keyTextViewLOCK.setBackgroundResource(R.drawable.key);
		keyTextViewLOCK.setGravity(Gravity.CENTER);
		keyTextViewLOCK.setTextColor(Color.WHITE);

		keyTextViewTRUNK = new TextView(this);

		keyTextViewTRUNK.setTag(StartID + 2);
		paramTRUNK.topMargin = CalcSize * 2 + GroupTop;
		paramTRUNK.leftMargin = GroupLeft;

		Log.i("AddTVActivity", "paramsDOWN.topMargin=" + paramTRUNK.topMargin);
		Log.i("AddTVActivity", "paramsDOWN.leftMargin=" + paramTRUNK.leftMargin);

		paramTRUNK.height = CalcSize*95/100;
		paramTRUNK.width = CalcSize*95/100;

		keyTextViewTRUNK.setLayoutParams(paramTRUNK);

		keyTextViewTRUNK.setBackgroundResource(R.drawable.key);
		keyTextViewTRUNK.setGravity(Gravity.CENTER);
		keyTextViewTRUNK.setTextColor(Color.WHITE);

		// 開始保存UNLOCK按鍵資訊至DB
		Key keyUNLOCK = new Key();
		keyUNLOCK.setKeyId(keyTextViewUNLOCK.getTag().toString());
		Log.i("AddTVActivity", "c.getTimeInMillis()=" + c.getTimeInMillis());

		keyUNLOCK.setTop(paramUNLOCK.topMargin);
		keyUNLOCK.setBottom(keyTextViewUNLOCK.getBottom());
		keyUNLOCK.setRight(keyTextViewUNLOCK.getRight());
		keyUNLOCK.setLeft(paramUNLOCK.leftMargin);
		keyUNLOCK.setSize(paramUNLOCK.width);
		keyUNLOCK.setName("UnLock");
		keyUNLOCK.setIsDelete(0);
		keyUNLOCK.setType(1);
		keyUNLOCK.setTvId(tv.getId());
		KeyUtils.newInstance(this).insert(keyUNLOCK);

		// 開始保存LOCK按鍵資訊至DB
		Key keyLock = new Key();
		keyLock.setKeyId(keyTextViewLOCK.getTag().toString());
		Log.i("AddTVActivity", "c.getTimeInMillis()=" + c.getTimeInMillis());

		keyLock.setTop(paramLOCK.topMargin);
		keyLock.setBottom(keyTextViewLOCK.getBottom());
		keyLock.setRight(keyTextViewLOCK.getRight());
		keyLock.setLeft(paramLOCK.leftMargin);
		keyLock.setSize(paramLOCK.width);
		keyLock.setName("Lock");
		keyLock.setIsDelete(0);
		keyLock.setType(1);
		keyLock.setTvId(tv.getId());
		KeyUtils.newInstance(this).insert(keyLock);

		// 開始保存TRUNK按鍵資訊至DB
		Key keyTRUNK = new Key();
		keyTRUNK.setKeyId(keyTextViewTRUNK.getTag().toString());
		Log.i("AddTVActivity", "c.getTimeInMillis()=" + c.getTimeInMillis());

		keyTRUNK.setTop(paramTRUNK.topMargin);
		keyTRUNK.setBottom(keyTextViewTRUNK.getBottom());
		keyTRUNK.setRight(keyTextViewTRUNK.getRight());
		keyTRUNK.setLeft(paramTRUNK.leftMargin);
		keyTRUNK.setSize(paramTRUNK.width);
		keyTRUNK.setName("Trunk");
		keyTRUNK.setIsDelete(0);
		keyTRUNK.setType(1);
		keyTRUNK.setTvId(tv.getId());
		KeyUtils.newInstance(this).insert(keyTRUNK);

		Log.i("AddTVActivity", "###NewThreeKeyCCS###End");
	}
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes with the same exit animation as the back icon, and super still receives
        // the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
        }
        return super.onKeyDown(keyCode, event);
    }
	/**
	 * Sizes the grid to exactly columnsNum columns of columnsWidthDip each, converted to pixels,
	 * and sets that many columns, so all items sit in one row. The grid's parent must use
	 * LinearLayout params.
	 */
	private void setGridViewParams(GridView gridView, BaseAdapter adapter,
			int columnsWidthDip, int columnsNum) {
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) gridView
				.getLayoutParams();
		linearParams.width = BlUtils.dip2px(this, columnsWidthDip)
				* columnsNum;
		gridView.setLayoutParams(linearParams);
		gridView.setAdapter(adapter);
		gridView.setNumColumns(columnsNum);
	}

	/**
	 * Routes results by request code: 0 scanner, 2 camera, 3 crop, 4 gallery. Camera and gallery
	 * both lead to startPhotoZoom, whose result with code 3 sets the picture.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
			if (resultCode == 1) {
				// The extra is read only for result code 1, which the scanner returns on success.
				this.qrcode_value.setText(data.getStringExtra("result"));
			}
		} else if (requestCode == 2 && resultCode == RESULT_OK) { // 从相机
			startPhotoZoom(Uri.fromFile(mCurrentPhotoFile));
		} else if (requestCode == 3) { // 处理结果
			// A crop with no data leaves the picture and tag unchanged.
			if (data != null) {
				 // The tag becomes the bare file name, the form initData expects, since it
				 // prepends Constants.IMG_PATH when loading.
				 tvImg.setTag(mCurrentPhotoFile.getName());
				Drawable d = Drawable.createFromPath(mCurrentPhotoFile
						.getPath());
				if (d != null) {
					tvImg.setBackgroundDrawable(d);
				} 
			}
		} else if (requestCode == 4) { // 从相册
			if (data != null) {
				// A gallery pick is cropped into a new file under Constants.IMG_PATH, which is
				// created here because fromCamera did not run.
				FileUtils.mkdir(Constants.IMG_PATH);
				mCurrentPhotoFile = new File(Constants.IMG_PATH
						+ getPhotoFileName());
				// The picked content Uri is the crop input, and mCurrentPhotoFile, set just above,
				// is the output.
				startPhotoZoom(data.getData());
			}
		}
	}

	/**
	 * Asks a crop activity to cut the image at a 5:4 aspect ratio and write a 150x150 JPEG into
	 * mCurrentPhotoFile. The result comes back with request code 3.
	 */
	public void startPhotoZoom(Uri uri) {

		Intent intent = new Intent("com.android.camera.action.CROP");

		intent.setDataAndType(uri, "image/*");

		// crop为true是设置在开启的intent中设置显示的view可以剪裁

		intent.putExtra("crop", "true");

		// aspectX aspectY 是宽高的比例

		intent.putExtra("aspectX", 5);

		intent.putExtra("aspectY", 4);

		// outputX,outputY 是裁剪图片宽高

		intent.putExtra("outputX", 150);

		intent.putExtra("outputY", 150);

		intent.putExtra("output", Uri.fromFile(mCurrentPhotoFile));

		intent.putExtra("outputFormat", "JPEG");// 图片格式

		startActivityForResult(intent, 3);

	}

	ArrayAdapter<String> adtDevices;

	ListView lvBTDevices;

	/**
	 * Progress of automatic pairing: 0 started, 1 bonding, 2 bonded, 3 authenticated and saved, 4
	 * authentication failed, 5 connect failed, 6 interrupted, 7 after BOND_NONE.
	 */
	private int autopairState;
	/**
	 * The initialiser runs before onCreate, so the list exists when initTvKeyView fills it with
	 * the twelve number keys.
	 */
	private List<View> keyList = new ArrayList<View>();

	/**
	 * Repeats the classic connect and authentication for the code in the field. It waits 30 s,
	 * switches the adapter on if needed, shows the PIN dialog when there is no bond, connects, and
	 * authenticates for 30 s. Success saves and sets result 1 without finishing. It sleeps on the
	 * calling thread, so it has to run off the main thread.
	 */
	private void manualPairAuthDevice() {

		Log.d("manualPairAuthDevice", "Begin");

		String qrcode_value1 = qrcode_value.getText().toString().toUpperCase();

		byte[] randPasswd = new byte[16];
		byte[] AccPWD = new byte[16];

		// Chooses the dialog text from the bond state of BlUtils.btDev, which an earlier pairing
		// attempt must already have set.
		if (BlUtils.btDev.getBondState() != BluetoothDevice.BOND_BONDED) {
			uiHandler.post(new Runnable() {
				public void run() {
					BlUtils.ringProgressDialog = ProgressDialog
					.show(AddTVActivity.this, // context
					getResources().getString(R.string.wait_prompt), // title
					"啟動手動配對", // Message
					true
					// Indeterminate duration
					);
					BlUtils.ringProgressDialog.setCancelable(false);
				}
			});
		} else {
			uiHandler.post(new Runnable() {
				public void run() {
					BlUtils.ringProgressDialog = ProgressDialog
					.show(AddTVActivity.this, // context
					getResources().getString(R.string.wait_prompt), // title
					"重新連線中...", // Message
					true
					// Indeterminate duration
					);
					BlUtils.ringProgressDialog.setCancelable(false);
				}
			});
		}

		int AccIdx;

		// 產生隨機號碼
		new SecureRandom().nextBytes(randPasswd);

		// The account comes from the code as in save(), with index 0 and random bytes for codes
		// under 56 characters.
		if (qrcode_value1.length() >= 56) /* 非手動模式 */{
			Log.i("manualPairAuthDevice", "type.legth()=" + qrcode_value1.length());

			AccIdx = Integer.parseInt(qrcode_value1.substring(20, 24), 16); // 2Byte
																	// Index
			Log.i("AccIdx", AccIdx + "");
			for (int i = 0; i < 16; i++) {
				AccPWD[i] = (byte) (Integer.parseInt(qrcode_value1.substring(
						24 + 2 * i, 24 + 2 * i + 2), 16));
			}

		} else
		/* 手動模式 */{
			Log.i("AddTVActivity", "type.legth()=" + qrcode_value1.length());

			AccIdx = 0;
			// 產生隨機PWD
			AccPWD = randPasswd;
		}

		Log.i("manualPairAuthDevice", "AccIdx=" + AccIdx);

		try {

			// A 30-second wait comes before the adapter is touched.
			Thread.sleep(30000);

			try {

				BlUtils.btAdapt = BluetoothAdapter.getDefaultAdapter();

				if (BlUtils.btAdapt.getState() == BluetoothAdapter.STATE_OFF) {
					BlUtils.btAdapt.enable();
				}

				Thread.sleep(1000);

				Log.e("manualPairAuthDevice", "[" + pair_mac.toUpperCase()
						+ "]");

				BlUtils.btDev = BlUtils.btAdapt
						.getRemoteDevice(pair_mac.toUpperCase()); // mac address

				// The PIN prompt appears only when there is no bond. A bonded device goes straight
				// to the secure connect.
				if (BlUtils.btDev.getBondState() != BluetoothDevice.BOND_BONDED) {
					BlUtils.WaitConfirmMsgDialog(myContext,
							getResources().getString(R.string.manual_pair),
							getResources().getString(
									R.string.pair_input_prompt1)
									+ "\n" + pair_pin);
				}

				// The secure socket is tried first. On failure, models matching the prefix check
				// rethrow, and others retry with the insecure reflection socket on channel 1.
				BlUtils.btSocket = BlUtils.btDev
						.createRfcommSocketToServiceRecord(BlUtils.SPP_UUID);
				BlUtils.btSocket.connect();

				Thread.sleep(1000);

			} catch (IOException e) {
				Log.e("AuthDevice", "手動配對連線失敗!!");
				e.printStackTrace();

				if (Build.MODEL.startsWith("InFocus")) {
					Log.e("ContentFragment", "連線失敗1-2");
					throw new IOException("連接失敗1-2...");
				}

				try {
					Method m = BlUtils.btDev.getClass().getMethod(
							"createInsecureRfcommSocket", new Class[] { int.class });
					BlUtils.btSocket = (BluetoothSocket) m.invoke(BlUtils.btDev, 1);
					BlUtils.btSocket.connect();
				} catch (NoSuchMethodException e1) {
					e1.printStackTrace();
					Log.e("manualPairAuthDevice", "連線失敗1-3");
					throw new IOException("手動配對連線失敗1-3...");
				} catch (IllegalArgumentException e1) {
					e1.printStackTrace();
					Log.e("manualPairAuthDevice", "連線失敗1-4");
					throw new IOException("手動配對連線失敗1-4...");
				} catch (IllegalAccessException e1) {
					e1.printStackTrace();
					Log.e("manualPairAuthDevice", "連線失敗1-5");
					throw new IOException("手動配對連線失敗1-5...");
				} catch (InvocationTargetException e1) {
					e1.printStackTrace();
					Log.e("manualPairAuthDevice", "連線失敗1-6");
					throw new IOException("手動配對連線失敗1-6...");
				}
			}

			// Reached only after a connect, and it gates binding, starting and later cancelling
			// the link thread.
			BlUtils.isBTConnected = true;
			Log.i("AddTVActivity", "連接成功...");

			// 配对成功,發起驗證流程
			Log.i("AuthDevice", "開始");

			uiHandler.post(new Runnable() {
				public void run() {

					ToastUtils
							.makeText(
									AddTVActivity.this.getResources()
											.getString(
													R.string.remote_connect_success),
									getApplicationContext());

					if (qrcode_value1.length() < 56) {
						BlUtils.ringProgressDialog.setMessage(AddTVActivity.this
								.getResources().getString(
										R.string.authentication_count1)
								+ " 30 "
								+ AddTVActivity.this.getResources().getString(
										R.string.authentication_count2));
					} else
					{
						BlUtils.ringProgressDialog.setMessage(AddTVActivity.this
								.getResources().getString(
										R.string.start_authentication));
					}

				}
			});

			if (BlUtils.isBTConnected) {
				BlUtils.ThreadBindSock((String) (qrcode_value1.subSequence(0, 4)));// 綁定Sock在不連動的thread

				BlUtils.btToyThread.start();

				BlUtils.EnableTimeoutMonitor(AddTVActivity.this, 30000); // 30sec

				if ((BlUtils.btToyThread.WaitAuthenticationFlow(30000, AccIdx,
						AccPWD, (qrcode_value1.length() < 56) ? true : false, /* 手動 */
						(String) (qrcode_value1.subSequence(0, 4))) == 0)) {
					// 保存資料庫Begin............
					isBLEValue = 0;
					save_tv();

					// 加入訊息
					uiHandler.post(new Runnable() {
						public void run() {
							ToastUtils.makeText(AddTVActivity.this.getResources()
									.getString(R.string.add_remote_success),
									getApplicationContext());
						}
					});
					// 保存資料庫End............
					
					Intent retintent = new Intent();
			        retintent.putExtra("name",TV_name);
					// The result is set here, but this method does not finish the activity.
					setResult(1, retintent);

				} else {
					uiHandler.post(new Runnable() {
						public void run() {
							ToastUtils.makeText(
									AddTVActivity.this.getResources().getString(
											R.string.authentication_failed),
									getApplicationContext());
						}
					});
				}
			}

			Log.i("AuthDevice", "結束");

		} catch (IOException e) {
			Log.e("AuthDevice", "連線失敗!!");

			e.printStackTrace();

			uiHandler.post(new Runnable() {
				public void run() {
					ToastUtils.makeText(AddTVActivity.this.getResources()
							.getString(R.string.remote_connect_failed),
							getApplicationContext());
				}
			});
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// The dialog is dismissed after every outcome, and the link thread is cancelled only if a
		// connect happened.
		uiHandler.post(new Runnable() {
			public void run() {
				BlUtils.ringProgressDialog.dismiss();
			}
		});

		if (BlUtils.btToyThread != null) {
			if (BlUtils.isBTConnected) {
			BlUtils.btToyThread.cancel();
			}
		}

		Log.d("manualPairAuthDevice", "End");

	}

	// 監聽藍牙配對狀態變化及配對請求
	private BroadcastReceiver searchDevices = new BroadcastReceiver() {

		// Handles bond changes and pairing requests for the automatic pairing started in save().
		// BOND_NONE ends the attempt, BOND_BONDED confirms the pairing and starts a worker that
		// connects and authenticates, and pairing requests are answered with pair_pin.
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts arrive on the main thread, so views and toasts are touched directly here.
			String action = intent.getAction();
			Bundle b = intent.getExtras();
			Object[] lstName = b.keySet().toArray();

			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED
					.equals(action)) { // 状态改变的广播
				// Kept in a field because the runnable posted in the BOND_BONDED branch reads it
				// later.
				device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				Intent tvIntent = new Intent();
				String name = AddTVActivity.this.name.getText().toString();

				String state = "取消配對";
				switch (device.getBondState()) {
				case BluetoothDevice.BOND_NONE:
					Log.d("AddTVActivity", state);

					Log.d("AddTVActivity", "配對逾時...");

					// Pairing ended without a bond: unregister, close the dialog, enable save
					// again and report a timeout.
					if (regReceiverFlag) {
						Log.i("AddTVActivity", "unregisterReceiver[searchDevices]");
						unregisterReceiver(searchDevices);
						regReceiverFlag = false;
					}

					pairHandler.post(new Runnable() {
						public void run() {

							BlUtils.ringProgressDialog.dismiss();

						}
					});

					save.setClickable(true);

					Toast.makeText(
							AddTVActivity.this,
							getResources().getString(R.string.pair_timeout),
							Toast.LENGTH_SHORT).show();

					Toast.makeText(
							AddTVActivity.this,
							getResources().getString(R.string.pair_timeout),
							Toast.LENGTH_SHORT).show();
					autopairState = 7;

					break;
				case BluetoothDevice.BOND_BONDING:
					// Intermediate state: only recorded and logged, and the receiver stays
					// registered.
					autopairState = 1;
					state = "正在配對......";
					Log.d("AddTVActivity", state);

					break;
				case BluetoothDevice.BOND_BONDED:
					autopairState = 2;

					// Unregisters before starting the connect thread, so later bond broadcasts do
					// not start a second one.
					if (regReceiverFlag) {
						Log.i("AddTVActivity", "unregisterReceiver[searchDevices]");
						unregisterReceiver(searchDevices);
						regReceiverFlag = false;
					}

					state = "完成配對";
					Log.d("AddTVActivity", state);

					// The bonded device becomes BlUtils.btDev for the connect below.
					BlUtils.btDev = device;

					pairHandler.post(new Runnable() {
						public void run() {
							BlUtils.ringProgressDialog.setMessage(AddTVActivity.this
									.getResources().getString(
											R.string.remote_conntecting));

							try {
								// Calls the hidden setPairingConfirmation(true) and
								// cancelPairingUserInput through reflection on the main thread.
								// Any failure is only printed.
								Method setPairingConfirmation = device
										.getClass().getMethod(
												"setPairingConfirmation",
												boolean.class);
								setPairingConfirmation.invoke(device, true);
								Method cancelPairingUserInput = device
										.getClass().getMethod(
												"cancelPairingUserInput");

								cancelPairingUserInput.invoke(device);
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (InvocationTargetException e) {
								e.printStackTrace();
							} catch (NoSuchMethodException e) {
								e.printStackTrace();
							}
						}
					});

					// Read on the main thread. The worker uses this raw text, not the upper-cased
					// form that save_tv stores.
					final String type = qrcode_value.getText().toString();

					// Connect Beign......................................................
					new Thread(new Runnable() { // thread
						public void run() {

							// 產生隨機號碼
							byte[] randPasswd = new byte[16];
							byte[] AccPWD = new byte[16];
							int AccIdx;

							new SecureRandom().nextBytes(randPasswd);

							// The account is parsed from the code as in save(), with index 0 and
							// random bytes for codes under 56 characters.
							if (type.length() >= 56) /* 非手動模式 */{
								Log.i("AddTVActivity", "type.legth()="
										+ type.length());

								AccIdx = Integer.parseInt(
										type.substring(20, 24), 16); // 2Byte
																	// Index
								Log.i("AccIdx", AccIdx + "");
								for (int i = 0; i < 16; i++) {
									AccPWD[i] = (byte) (Integer.parseInt(
											type.substring(24 + 2 * i, 24 + 2
													* i + 2), 16));
								}

							} else
							/* 手動模式 */{
								Log.i("AddTVActivity", "type.legth()="
										+ type.length());

								AccIdx = 0;
								// 產生隨機PWD
								AccPWD = randPasswd;
							}

							Log.i("AddTVActivity", "AccIdx=" + AccIdx);

							try {

								// Pauses one second, then checks the bond state again before
								// choosing how to connect.
								Thread.sleep(1000);

								// Still bonded: secure connect, then the insecure reflection
								// fallback as in save(). Otherwise the hidden createRfcommSocket
								// on channel 1 is tried, and if that also fails, manual PIN entry
								// and a secure connect follow.
								if (BlUtils.btDev.getBondState() == BluetoothDevice.BOND_BONDED) {
									Log.i("AddTVActivity", "開始連接...");
									try {
										BlUtils.btSocket = BlUtils.btDev
												.createRfcommSocketToServiceRecord(BlUtils.SPP_UUID);
										BlUtils.btSocket.connect();

									} catch (IOException e) {
										e.printStackTrace();

										Log.e("AddTVActivity", "連線失敗1-1");
										try {
											if (Build.MODEL
													.startsWith("InFocus")) {
												Log.e("AddTVActivity", "連線失敗1-2");

												throw new IOException("連接失敗1-2...");

											} else {
												Method m = BlUtils.btDev.getClass()
														.getMethod(
																"createInsecureRfcommSocket",
																new Class[] { int.class });
												BlUtils.btSocket = (BluetoothSocket) m
														.invoke(BlUtils.btDev, 1);
												BlUtils.btSocket.connect();
											}

										} catch (NoSuchMethodException e1) {
											e1.printStackTrace();
											Log.e("AddTVActivity", "連線失敗1-3");

											throw new IOException("連接失敗1-3...");

										} catch (IllegalArgumentException e1) {
											e1.printStackTrace();
											Log.e("AddTVActivity", "連線失敗1-4");

											throw new IOException("連接失敗1-4...");

										} catch (IllegalAccessException e1) {
											e1.printStackTrace();
											Log.e("AddTVActivity", "連線失敗1-5");

											throw new IOException("連接失敗1-5...");

										} catch (InvocationTargetException e1) {
											e1.printStackTrace();
											Log.e("AddTVActivity", "連線失敗1-6");

											throw new IOException("連接失敗1-6...");

										}

									}
								} else {
									try {
										try {
											if (Build.MODEL
													.startsWith("InFocus")) {
												Log.e("AddTVActivity", "連線失敗2-1");

												throw new IOException("連接失敗2-1...");

											} else {
												Method m = BlUtils.btDev.getClass()
														.getMethod(
																"createRfcommSocket",
																new Class[] { int.class });
												BlUtils.btSocket = (BluetoothSocket) m
														.invoke(BlUtils.btDev, 1);
												BlUtils.btSocket.connect();
											}

										} catch (NoSuchMethodException e1) {
											e1.printStackTrace();
											Log.e("AddTVActivity", "連線失敗2-2");

											throw new IOException("連接失敗2-2...");

										} catch (IllegalArgumentException e1) {
											e1.printStackTrace();
											Log.e("AddTVActivity", "連線失敗2-3");

											throw new IOException("連接失敗2-3...");

										} catch (IllegalAccessException e1) {
											e1.printStackTrace();
											Log.e("AddTVActivity", "連線失敗2-4");

											throw new IOException("連接失敗2-4...");

										} catch (InvocationTargetException e1) {
											e1.printStackTrace();
											Log.e("AddTVActivity", "連線失敗2-5");

											throw new IOException("連接失敗2-5...");

										}
									} catch (IOException e) {
										// Catches failures of the reflection attempt and falls
										// back to the PIN dialog. An IOException from this
										// fallback connect goes to the outer catch.
										e.printStackTrace();

										// 自動連線失敗, 改為手動配對
										BlUtils.WaitConfirmMsgDialog(myContext,
												getResources().getString(
														R.string.manual_pair),
												getResources().getString(
														R.string.pair_input_prompt1)
														+ "\n" + pair_pin);

										BlUtils.btSocket = BlUtils.btDev
												.createRfcommSocketToServiceRecord(BlUtils.SPP_UUID);
										BlUtils.btSocket.connect();

										Thread.sleep(1000);
									}
								}

								// Reached only when one of the connects succeeded. Failures have
								// already jumped to the catch blocks.
								BlUtils.isBTConnected = true;
								Log.i("AddTVActivity", "連接成功...");

								// 配对成功,發起驗證流程
								Log.i("AuthDevice", "開始");

								uiHandler.post(new Runnable() {
									public void run() {

										ToastUtils.makeText(AddTVActivity.this
												.getResources()
												.getString(
														R.string.remote_connect_success),
												getApplicationContext());

										if (type.length() < 56) {
											BlUtils.ringProgressDialog
													.setMessage(AddTVActivity.this
															.getResources()
															.getString(
																	R.string.authentication_count1)
															+ " 30 "
															+ AddTVActivity.this
																	.getResources()
																	.getString(
																			R.string.authentication_count2));
										} else
										{
											BlUtils.ringProgressDialog
													.setMessage(AddTVActivity.this
															.getResources()
															.getString(
																	R.string.start_authentication));
										}

									}
								});

								if (BlUtils.isBTConnected) {

									// 綁定Sock在不連動的thread
									BlUtils.ThreadBindSock((String) (type
											.subSequence(0, 4)));

									BlUtils.btToyThread.start();
									BlUtils.EnableTimeoutMonitor(
											AddTVActivity.this, 30000); // 30sec

									// Same 30-second authentication as in save(). Success saves as
									// non-BLE, sets result 1 and state 3.
									if ((BlUtils.btToyThread
											.WaitAuthenticationFlow(30000,
													AccIdx,
													AccPWD,
													(type.length() < 56) ? true
															: false /*
																	 * 手動
																	 */,
													(String) (type
															.subSequence(0, 4))) == 0)) {
										// 保存資料庫Begin............
										isBLEValue = 0;
										save_tv();

										// 加入訊息
										uiHandler.post(new Runnable() {
											public void run() {
												ToastUtils.makeText(AddTVActivity.this
														.getResources().getString(
																R.string.add_remote_success),
														getApplicationContext());
											}
										});
										// 保存資料庫End............
								        Intent retintent = new Intent();
								        retintent.putExtra("name",TV_name);
										AddTVActivity.this.setResult(1, retintent);
										autopairState = 3;
										AddTVActivity.this.finish();

									} else {
										uiHandler.post(new Runnable() {
											public void run() {
												ToastUtils
														.makeText(
																AddTVActivity.this
																		.getResources()
																		.getString(
																				R.string.authentication_failed),
																getApplicationContext());
											}
										});
										// Authentication failed: nothing is saved, and the
										// activity still finishes below.
										autopairState = 4;
									}

								}

								Log.i("AuthDevice", "結束");

							} catch (IOException e) {
								Log.e("AuthDevice", "連線失敗!!");

								e.printStackTrace();

								uiHandler.post(new Runnable() {
									public void run() {
										ToastUtils.makeText(AddTVActivity.this
												.getResources()
												.getString(R.string.remote_connect_failed),
												getApplicationContext());
									}
								});
								// Connect failure: toast, state 5, then the common cleanup.
								autopairState = 5;

							} catch (InterruptedException e) {
								e.printStackTrace();
								autopairState = 6;
							}

							uiHandler.post(new Runnable() {
								public void run() {
									BlUtils.ringProgressDialog.dismiss();
								}
							});

							// Cancels only when a link thread was bound and a connect set the
							// static flag.
							if (BlUtils.btToyThread != null && BlUtils.isBTConnected) {
								BlUtils.btToyThread.cancel();
							}

							// The activity finishes after every outcome of this thread, failures
							// included.
							AddTVActivity.this.finish();

						}
					}).start(); // new Thread end.....................

					break;
				}

			}

			// 用来响应配对的请求
			if (intent.getAction().equals(
					"android.bluetooth.device.action.PAIRING_REQUEST")) {

				Log.e("tag11111111111111111111111", "ddd");

				BluetoothDevice btDevice = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				try {
					// ClsUtils sets pair_pin on the requesting device and then creates the bond.
					// Errors are only printed.
					ClsUtils.setPin(btDevice.getClass(), btDevice, pair_pin); // 手机和蓝牙设备配对

					ClsUtils.createBond(btDevice.getClass(), btDevice);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}
	};

	@Override
	protected void onDestroy() {
		// Unregisters searchDevices if a pairing attempt left it registered when the activity is
		// destroyed.
		if (regReceiverFlag) {
			Log.i("AddTVActivity", "unregisterReceiver[searchDevices]");
			this.unregisterReceiver(searchDevices);
			regReceiverFlag = false;
		}
		super.onDestroy();
	}

	/**
	 * One grid cell per imgIds entry. Cells reuse the inflated view and keep its TextView in the
	 * view's tag. The last two cells also get the gallery and camera captions, matching the click
	 * handler in initView.
	 */
	public class TypeAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		public TypeAdapter(Context context) {
			this.mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// The count follows imgIds, so adding a picture means keeping the gallery and camera
			// drawables as the last two entries.
			return imgIds.length;
		}

		@Override
		public Object getItem(int position) {
			// The item is just its position. The click handler maps positions to imgIds.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = null;

			// The first use inflates the cell and caches its TextView, and recycled cells take it
			// from the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.tv_gridview_item,
						null);
				tv = (TextView) convertView.findViewById(R.id.img);
				convertView.setTag(tv);
			} else {
				tv = (TextView) convertView.getTag();
			}
			tv.setBackgroundResource(imgIds[position]);
			// Only the last two positions set text, matching the click handler's gallery and
			// camera positions.
			if (position == getCount() - 1) {
				tv.setText(AddTVActivity.this.getResources().getString(
						R.string.file_input));
			} else if (position == getCount() - 2) {
				tv.setText(AddTVActivity.this.getResources().getString(
						R.string.upload_camera));
			}
			return convertView;
		}
	}

}
