/*
 * Drives a remote-control screen for one selected Television record: fixed keys and per-record
 * extra keys are placed from Key rows in the database, and indicator views show the link and four
 * outputs. onCreateView binds the views and fills the static fields that the static onLine,
 * offLine, lossLine and TryConnectLine methods change, so those methods must not run before it.
 * updateContentView lays out the keys for a record. OnPutClickListener toggles outputs and
 * connects or disconnects Bluetooth on worker threads, and OnCustomTouchClickListener sends
 * commands on each press and release. Worker threads change views only through posts to handler.
 */
package com.valsavo.sdk.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valsavo.sdk.EditActivity01;
import com.valsavo.sdk.MainActivity;
import com.valsavo.sdk.R;
import com.valsavo.sdk.bluetooth.BlUtils;
import com.valsavo.sdk.database.KeyUtils;
import com.valsavo.sdk.database.TVUtils;
import com.valsavo.sdk.entity.Key;
import com.valsavo.sdk.entity.Television;
import com.valsavo.sdk.manager.TVManager;
import com.valsavo.sdk.utils.DipAndPxUtil;
import com.valsavo.sdk.utils.FileUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

public class ContentFragment extends Fragment implements View.OnClickListener {
	/**
	 * Shared by output() and input(): the first writes the five indicator states to this file and
	 * the second reads them back, so both must agree on the five-entry comma format.
	 */
	private static final String path = Environment.getExternalStorageDirectory() + "/work.txt";
	private TextView num11;
	private TextView num12;
	private ImageView up;
	private DisplayMetrics dm;
	private ImageView down;
	private ImageView right;
	private ImageView left;
	private TextView title;
	private TextView pageText;
	private ScrollView scrollView;
	private ImageView center;
	/**
	 * Static, so it holds the view of the most recently created instance; onCreateView reassigns
	 * it each time.
	 */
	public static View onLineLayout;
	private ImageView power;
	/**
	 * Static so that the static connection methods can reach it without an instance; it shows
	 * btn01 when offline, btn02 while spinning during a connect, and line_green when online.
	 */
	public static View lineImg;
	private TextView num1;
	private TextView num2;
	private TextView num3;
	private TextView num4;
	private TextView num5;
	private TextView num6;
	private TextView num7;
	private TextView num8;
	private TextView num9;
	private TextView num10;
	private RelativeLayout keyLayout;
	private View directionLayout;
	private View line;
	private ImageView add;
	/**
	 * Static for the same reason as lineImg; its tag "ON" or "OFF" is what output() writes as the
	 * first entry of the workspace file.
	 */
	private static TextView online;
	private TextView inputOne;
	private TextView inputTwo;
	private TextView inputThree;
	private TextView inputFour;
	private TextView outputOne;
	private TextView outputTwo;
	private TextView outputThree;
	private TextView outputFour;
	/**
	 * The record currently shown; null until updateContentView runs, and most paths check it
	 * before using its id or account data.
	 */
	public Television tv;
	/**
	 * Set in onAttach from the host activity; the menu areas forward their clicks to it.
	 */
	private OnMenuClickedListener mCallback;
	/**
	 * Set while a finger is on a dynamic key so the ScrollView listener swallows the gesture, and
	 * cleared by that listener on the next ACTION_UP it sees.
	 */
	private boolean mContentScrollLock = false;
	private Animation animRotate;
	public final static String CITY_LIST_POSITION = "position";
	/**
	 * Holds every TextView created by resetAllNewKeyLayout so clearNewKeyTextViews can remove
	 * exactly those views from keyLayout before the next layout pass.
	 */
	private List<TextView> listNewViews = new ArrayList<TextView>();
	/**
	 * Static handle to the listener on the line button, so the static connection methods can keep
	 * its connected flag in step with the indicator.
	 */
	private static OnPutClickListener lineOnPutClickListener;
	/**
	 * Static copy of the hosting activity, used by the static methods for toasts and for loading
	 * the rotate animation.
	 */
	private static Activity myActivity;
	/**
	 * Preferences file read by the connect path for the index of the selected list entry.
	 */
	private SharedPreferences share;
	
	/**
	 * Contract the host activity must fulfil; onAttach rejects any activity that does not
	 * implement it.
	 */
	public interface OnMenuClickedListener {
		public void onMenuButtonClicked(View v);
	}
	
	/**
	 * Runs before onCreateView, so mCallback is set by the time any menu area can be clicked.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A failed cast is rethrown with the host's name in the message, so a wrong host fails
			// at attach time and not on the first menu click.
			mCallback = (OnMenuClickedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnMenuButtonClickedListener");
		}
	}
	
	/**
	 * Created with the fragment, so its posts run on the Looper of the constructing thread; the
	 * worker threads below use it for every view change and toast.
	 */
	Handler handler = new Handler();
	/**
	 * Same indicator reset as offLine, plus a toast reporting that the device was lost.
	 */
	public static void lossLine(Context context) {
		lineImg.clearAnimation();
		lineImg.setBackgroundResource(R.drawable.btn01);
		Log.i("ContentFragment", "off");
		online.setTag("OFF");
		online.setText(context.getResources().getString(R.string.disconnect));
		online.setBackgroundColor(Color.RED);
		// Flipping the listener flag keeps the next tap on the line button consistent with the red
		// indicator: with false, that tap starts a connect.
		lineOnPutClickListener.setStatus(false);
		lineImg.setBackgroundResource(R.drawable.btn01);
		Toast.makeText(myActivity, context.getResources().getString(R.string.device_loss), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Puts the link indicator into its disconnected state without any toast; the connect path
	 * calls it before a new attempt and after a failed one.
	 */
	public static void offLine(Context context) {
		lineImg.clearAnimation();
		lineImg.setBackgroundResource(R.drawable.btn01);
		Log.i("ContentFragment", "off");
		online.setTag("OFF");
		online.setText(context.getResources().getString(R.string.disconnect));
		online.setBackgroundColor(Color.RED);
		lineOnPutClickListener.setStatus(false);
		lineImg.setBackgroundResource(R.drawable.btn01);
	}
	
	/**
	 * Starts the spinning btn02 image; onLine, offLine and lossLine each clear the animation
	 * again, so one of them should follow.
	 */
	public static void TryConnectLine() {
		Animation rotation = AnimationUtils.loadAnimation(myActivity, R.anim.anim_rotate);
		lineImg.setBackgroundResource(R.drawable.btn02);
		lineImg.startAnimation(rotation);
	}
	
	/**
	 * Sets the tag, text and green background. The listener status becomes true, so the next tap
	 * on the line button disconnects.
	 */
	public static void onLine(Context context) {
		// Stops any rotation left from a connect attempt before the green image is set.
		lineImg.clearAnimation();
		lineImg.setBackgroundResource(R.drawable.line_green);
		Log.i("ContentFragment", "on");
		online.setTag("ON");
		online.setText(context.getResources().getString(R.string.connect));
		online.setBackgroundColor(Color.parseColor("#21AE52"));
		lineOnPutClickListener.setStatus(true);
	}
	
	/**
	 * Binds all views, tags the fixed keys with the ids used as database keys, wires listeners and
	 * sets the link state to offline.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Initialised with the application context so the Bluetooth helper does not hold this
		// activity.
		BlUtils.init(getActivity().getApplicationContext());
		// Fills the static activity field before any listener that uses it can fire.
		myActivity = getActivity();
		// Opened in private mode on the application context; it is the file read by the line
		// button's connect path.
		share = getActivity().getApplicationContext().getSharedPreferences("com.valsavo.sdk", Context.MODE_PRIVATE);
		dm = getResources().getDisplayMetrics();
		
		// Inflated without a parent; the layout params of each child are then set by the key
		// layout code.
		View view = inflater.inflate(R.layout.content_fragment_layout, null);
		
		View situation = view.findViewById(R.id.situation_layout);
		View control = view.findViewById(R.id.control_layout);
		View edit = view.findViewById(R.id.edit_layout);
		directionLayout = view.findViewById(R.id.directionLayout);
		onLineLayout = view.findViewById(R.id.onlineLayout);
		keyLayout = (RelativeLayout) view.findViewById(R.id.key_layout);
		line = view.findViewById(R.id.line);
		pageText = (TextView) view.findViewById(R.id.pageText);
		scrollView = (ScrollView) view.findViewById(R.id.scrollView);
		lineImg = (ImageView) view.findViewById(R.id.lineImg);
		add = (ImageView) view.findViewById(R.id.add);
		
		num1 = (TextView) view.findViewById(R.id.num1_key);
		num2 = (TextView) view.findViewById(R.id.num2_key);
		num3 = (TextView) view.findViewById(R.id.num3_key);
		num4 = (TextView) view.findViewById(R.id.num4_key);
		num5 = (TextView) view.findViewById(R.id.num5_key);
		num6 = (TextView) view.findViewById(R.id.num6_key);
		num7 = (TextView) view.findViewById(R.id.num7_key);
		num8 = (TextView) view.findViewById(R.id.num8_key);
		num9 = (TextView) view.findViewById(R.id.num9_key);
		num10 = (TextView) view.findViewById(R.id.num10_key);
		num11 = (TextView) view.findViewById(R.id.num11_key);
		num12 = (TextView) view.findViewById(R.id.num12_key);
		power = (ImageView) view.findViewById(R.id.power);
		// These tags are the keyId values used to look up and update Key rows, so renaming one
		// breaks the link to its stored position, size and clickable state.
		line.setTag("line");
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
		directionLayout.setTag("direction");
		power.setTag("power");
		
		center = (ImageView) view.findViewById(R.id.center);
		up = (ImageView) view.findViewById(R.id.up);
		down = (ImageView) view.findViewById(R.id.down);
		right = (ImageView) view.findViewById(R.id.right);
		left = (ImageView) view.findViewById(R.id.left);
		
		title = (TextView) view.findViewById(R.id.name);
		
		// num1 to num3 are not wired here because their listeners are set below to
		// OnPutClickListener, which would replace this one anyway.
		situation.setOnClickListener(this);
		control.setOnClickListener(this);
		edit.setOnClickListener(this);
		num4.setOnClickListener(this);
		num5.setOnClickListener(this);
		num6.setOnClickListener(this);
		num7.setOnClickListener(this);
		num8.setOnClickListener(this);
		num9.setOnClickListener(this);
		num10.setOnClickListener(this);
		num11.setOnClickListener(this);
		num12.setOnClickListener(this);
		center.setOnClickListener(this);
		down.setOnClickListener(this);
		left.setOnClickListener(this);
		right.setOnClickListener(this);
		up.setOnClickListener(this);
		add.setOnClickListener(this);
		
		// initOnLineLayout tags online as "ON", so the next line must come after it to leave the
		// indicator's tag at "OFF" at start.
		initOnLineLayout(view);
		online.setTag("OFF");
		// Starts in the disconnected state, so the first tap on the line button takes the connect
		// branch.
		lineOnPutClickListener = new OnPutClickListener(false);
		line.setOnClickListener(lineOnPutClickListener);
		lineImg.setBackgroundResource(R.drawable.btn01);
		// Each of these gets its own listener, whose flag starts true, so its first tap turns the
		// paired output indicator red and records it as not clickable.
		power.setOnClickListener(new OnPutClickListener(true));
		num1.setOnClickListener(new OnPutClickListener(true));
		num2.setOnClickListener(new OnPutClickListener(true));
		num3.setOnClickListener(new OnPutClickListener(true));
		// Loaded once and reused by every connect attempt that spins lineImg.
		animRotate= AnimationUtils.loadAnimation(myActivity, R.anim.anim_rotate);
		
		// Returning true consumes the event so the ScrollView does not scroll while a dynamic key
		// is held.
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				boolean preventScroll = false;
				
				switch (ev.getAction()) {
					// With the lock set, the release is consumed and the lock cleared, so
					// scrolling resumes with the next gesture.
					case MotionEvent.ACTION_UP:
						if (mContentScrollLock) {
							mContentScrollLock = false;
							preventScroll = true;
							break;
						}
					// Reached both for other actions and for ACTION_UP without the lock, which
					// then falls through and returns false.
					default:
						preventScroll = mContentScrollLock;
						break;
				}
				
				return preventScroll;
			}
		});
		return view;
	}
	
	/**
	 * Binds the indicator views and the two workspace buttons; the workspace buttons are local
	 * here because only onClick reaches them through their ids.
	 */
	private void initOnLineLayout(View view) {
		online = (TextView) view.findViewById(R.id.online);
		inputOne = (TextView) view.findViewById(R.id.inputOne);
		inputTwo = (TextView) view.findViewById(R.id.inputTwo);
		inputThree = (TextView) view.findViewById(R.id.inputThree);
		inputFour = (TextView) view.findViewById(R.id.inputFour);
		outputOne = (TextView) view.findViewById(R.id.outputOne);
		outputTwo = (TextView) view.findViewById(R.id.outputTwo);
		outputThree = (TextView) view.findViewById(R.id.outputThree);
		outputFour = (TextView) view.findViewById(R.id.outputFour);
		TextView outputWorkspace = (TextView) view.findViewById(R.id.outputWorkspace);
		TextView inputWorkspace = (TextView) view.findViewById(R.id.inputWorkspace);
		
		// Every indicator starts tagged "ON"; the caller then sets online to "OFF".
		online.setTag("ON");
		inputOne.setTag("ON");
		inputTwo.setTag("ON");
		inputThree.setTag("ON");
		inputFour.setTag("ON");
		outputOne.setTag("ON");
		outputTwo.setTag("ON");
		outputThree.setTag("ON");
		outputFour.setTag("ON");
		online.setTag("ON");
		
		// Both route to onClick, where their ids select output() or input().
		outputWorkspace.setOnClickListener(this);
		inputWorkspace.setOnClickListener(this);
	}
	
	/**
	 * Switches the screen to a new record; tv must be non-null, since its name, page count and id
	 * are read directly.
	 */
	public void updateContentView(Television tv) {
		Log.i("ContentFragment", "updateContentView#Begin");
		this.tv = tv;
		// Removes the previous record's extra keys first, otherwise they would stay on screen
		// beside the new ones.
		clearNewKeyTextViews();
		title.setText(this.tv.getName());
		keyLayout.setVisibility(View.VISIBLE);
		pageText.setVisibility(View.VISIBLE);
		// Always shows page 1 of the record's page count, for example "1/3" for three pages.
		pageText.setText("1/" + this.tv.getPageSize());
		setKeyLayoutHeight(this.tv.getPageSize());
		// The height must be set before the keys are placed, and the fixed keys are reset before
		// the extra keys are added for this record.
		resetAllKeyLayout();
		resetAllNewKeyLayout();
		Log.i("ContentFragment", "updateContentView#End");
	}
	
	/**
	 * Applies stored layout to each of the fourteen fixed views, matched by the tags set in
	 * onCreateView.
	 */
	private void resetAllKeyLayout() {
		resetKeyLayout(num1);
		resetKeyLayout(num2);
		resetKeyLayout(num3);
		resetKeyLayout(num4);
		resetKeyLayout(num5);
		resetKeyLayout(num6);
		resetKeyLayout(num7);
		resetKeyLayout(num8);
		resetKeyLayout(num9);
		resetKeyLayout(num10);
		resetKeyLayout(num11);
		resetKeyLayout(num12);
		resetKeyLayout(directionLayout);
		resetKeyLayout(power);
	}
	
	/**
	 * Looks up the Key row by the view's tag and the current record id; with no row, the view
	 * keeps its current size, position and visibility.
	 */
	private void resetKeyLayout(View view) {
		Key key = KeyUtils.newInstance(getActivity()).findByParams(view.getTag().toString(), tv.getId());
		if (key != null) {
			// The cast holds because every fixed key sits inside a RelativeLayout; the stored size
			// is used for both width and height, so keys are square.
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
			layoutParams.width = key.getSize();
			layoutParams.height = key.getSize();
			layoutParams.topMargin = key.getTop();
			layoutParams.leftMargin = key.getLeft();
			view.setLayoutParams(layoutParams);
			if (view instanceof TextView) {
				TextView txv = (TextView) view;
				txv.setText(key.getName());
				txv.setGravity(Gravity.CENTER);
			}
			// A stored delete flag of 1 hides the key with GONE; any other value shows it again,
			// so reusing the view for another record can bring a hidden key back.
			if (key.getIsDelete() == 1) {
				view.setVisibility(View.GONE);
			} else {
				view.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Builds one TextView per extra key stored for the record and adds it to keyLayout at its
	 * stored margins and size.
	 */
	private void resetAllNewKeyLayout() {
		List<Key> list = KeyUtils.newInstance(getActivity()).findAllNewKeys(tv.getId());
		Log.i("list", "list size = " + list.size());
		for (Key key : list) {
			TextView keyTextView = new TextView(getActivity());
			// The WRAP_CONTENT sizes are replaced right after by the stored square size.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.topMargin = key.getTop();
			params.leftMargin = key.getLeft();
			params.height = key.getSize();
			params.width = key.getSize();
			keyTextView.setLayoutParams(params);
			
			// The key name picks the background: six names get their own black-text drawables, and
			// any other name gets the generic key drawable with white text. The same names select
			// the commands in OnCustomTouchClickListener.
			if (key.getName().equals("UP")) {
				keyTextView.setBackgroundResource(R.drawable.shutter_up_default);
				keyTextView.setTextColor(Color.BLACK);
			} else if (key.getName().equals("STOP")) {
				keyTextView.setBackgroundResource(R.drawable.shutter_stop_default);
				keyTextView.setTextColor(Color.BLACK);
			} else if (key.getName().equals("DOWN")) {
				keyTextView.setBackgroundResource(R.drawable.shutter_down_default);
				keyTextView.setTextColor(Color.BLACK);
			} else if (key.getName().equals("UnLock")) {
				keyTextView.setBackgroundResource(R.drawable.unlock_default);
				keyTextView.setTextColor(Color.BLACK);
			} else if (key.getName().equals("Lock")) {
				keyTextView.setBackgroundResource(R.drawable.lock_default);
				keyTextView.setTextColor(Color.BLACK);
			} else if (key.getName().equals("Trunk")) {
				keyTextView.setBackgroundResource(R.drawable.trunk_default);
				keyTextView.setTextColor(Color.BLACK);
			} else {
				keyTextView.setBackgroundResource(R.drawable.key);
				keyTextView.setTextColor(Color.WHITE);
			}
			
			Log.i("ContentFragment", "key.getKeyId()=" + key.getKeyId());
			// The keyId tag is what OnCustomTouchClickListener passes to findNewKeys to get this
			// key's name back on each touch.
			keyTextView.setTag(key.getKeyId());
			keyTextView.setText(key.getName());
			keyTextView.setGravity(Gravity.CENTER);
			keyTextView.setOnClickListener(this);
			// The touch listener sends the commands; the click listener set just before only logs
			// the tag in onClick.
			keyTextView.setOnTouchListener(new OnCustomTouchClickListener(true));
			keyLayout.addView(keyTextView);
			
			// Tracked so clearNewKeyTextViews can remove it on the next record change or edit
			// result.
			listNewViews.add(keyTextView);
		}
	}
	
	/**
	 * Removes only the views this fragment added, leaving the fixed keys in place, then empties
	 * the list so no view is removed twice.
	 */
	private void clearNewKeyTextViews() {
		for (TextView txv : listNewViews) {
			keyLayout.removeView(txv);
		}
		listNewViews.clear();
	}
	
	/**
	 * Makes keyLayout one screen tall per page, minus 50dp each.
	 */
	private void setKeyLayoutHeight(int pageSize) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) keyLayout.getLayoutParams();
		// Example: with heightPixels 1920, dipToPx returning 150 and pageSize 2, the height is
		// (1920 - 150) * 2 = 3540 pixels.
		layoutParams.height = (dm.heightPixels - DipAndPxUtil.dipToPx(getActivity(), 50.0F)) * pageSize;
		keyLayout.setLayoutParams(layoutParams);
	}
	
	/**
	 * Sets one indicator and the key's listener from the stored clickable flag: 1 gives a green
	 * "ON" indicator and a listener whose next tap turns it off, any other value the reverse. A
	 * Key row must exist for the key's tag.
	 */
	private void initOutputView(View keyView, TextView outView) {
		Key key = KeyUtils.newInstance(getActivity()).findByParams(keyView.getTag().toString(), tv.getId());
		// Only the link indicator gets text and a change of the line image; the output indicators
		// change just colour and tag.
		if (outView.getId() == R.id.online) {
			if (key.getIsClickable() == 1) {
				outView.setText(getResources().getString(R.string.connect));
				outView.setBackgroundColor(Color.parseColor("#21AE52"));
				outView.setTag("ON");
				// A new listener replaces the key's current one, so its flag starts from the
				// stored state and not from the old listener's flag.
				keyView.setOnClickListener(new OnPutClickListener(true));
				lineImg.setBackgroundResource(R.drawable.line_green);
			} else {
				outView.setText(getResources().getString(R.string.disconnect));
				outView.setBackgroundColor(Color.RED);
				outView.setTag("OFF");
				keyView.setOnClickListener(new OnPutClickListener(false));
				lineImg.setBackgroundResource(R.drawable.btn01);
			}
		} else {
			if (key.getIsClickable() == 1) {
				outView.setBackgroundColor(Color.parseColor("#21AE52"));
				outView.setTag("ON");
				keyView.setOnClickListener(new OnPutClickListener(true));
			} else {
				outView.setBackgroundColor(Color.RED);
				outView.setTag("OFF");
				keyView.setOnClickListener(new OnPutClickListener(false));
			}
		}
	}
	
	/**
	 * Pairs each toggle key with its indicator: line with online, power with outputOne, and num1
	 * to num3 with outputTwo to outputFour, the same pairs OnPutClickListener uses.
	 */
	private void initAllOutputView() {
		initOutputView(line, online);
		initOutputView(power, outputOne);
		initOutputView(num1, outputTwo);
		initOutputView(num2, outputThree);
		initOutputView(num3, outputFour);
	}
	
	/**
	 * Handles the menu and edit areas and the two workspace buttons. Every other view that uses
	 * this listener is only logged.
	 */
	@Override
	public void onClick(View v) {
		Log.i("ContentFragment", "###onClick###Begin");
		switch (v.getId()) {
			case R.id.situation_layout:
				Log.i("ContentFragment", "situation_layout");
				mCallback.onMenuButtonClicked(v);
				break;
			case R.id.control_layout:
				Log.i("ContentFragment", "control_layout");
				mCallback.onMenuButtonClicked(v);
				break;
			case R.id.edit_layout:
				Log.i("ContentFragment", "edit_layout");
				// Without a selected record there is nothing to edit, so a toast is shown instead.
				if (tv != null) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), EditActivity01.class);
					intent.putExtra("tv", tv);
					// Request code 0 is the one onActivityResult checks before reloading the
					// record.
					startActivityForResult(intent, 0);
					getActivity().overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
				} else {
					Toast.makeText(getActivity(), getResources().getString(R.string.no_choose_control), Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.outputWorkspace:
				output();
				break;
			case R.id.inputWorkspace:
				input();
				break;
			default:
				break;
		}
		Log.i("ContentFragment", "" + v.getTag());
		Log.i("ContentFragment", "###onClick###End");
	}
	
	/**
	 * Joins the tags of the link indicator and the four output indicators in a fixed order, for
	 * example "OFF,ON,ON,OFF,ON", writes it to the workspace file and shows it in a toast.
	 */
	private void output() {
		StringBuffer sb = new StringBuffer();
		sb.append(online.getTag()).append(",");
		sb.append(outputOne.getTag()).append(",");
		sb.append(outputTwo.getTag()).append(",");
		sb.append(outputThree.getTag()).append(",");
		sb.append(outputFour.getTag());
		// Overwrites the file with the current states; the order here must match the indexes read
		// back in input().
		FileUtils.writeFile(path, sb.toString()); 
		Toast.makeText(getActivity(), sb.toString(), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Reads the workspace file and applies its five entries to the link indicator and the four
	 * input indicators, not the output ones.
	 */
	private void input() {
		String workText = FileUtils.readFile(getActivity(), path);
		try {
			// Each entry other than exactly "ON" counts as off; for "OFF,ON,ON,OFF,ON" the link
			// indicator turns red and inputOne, inputTwo and inputFour turn green.
			String[] strs = workText.split(",");
			setInputWorkSpace(online, strs[0]);
			setInputWorkSpace(inputOne, strs[1]);
			setInputWorkSpace(inputTwo, strs[2]);
			setInputWorkSpace(inputThree, strs[3]);
			setInputWorkSpace(inputFour, strs[4]);
			Toast.makeText(getActivity(), workText, Toast.LENGTH_SHORT).show();
		} catch (IndexOutOfBoundsException e) {
			try {
				throw e;
			} catch (Exception e1) {
				e1.printStackTrace();
				Toast.makeText(getActivity(), getResources().getString(R.string.command_write_failed), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Case-sensitive "ON" sets green and tag "ON"; any other string, null included, sets red and
	 * "OFF". The link indicator also gets its text changed.
	 */
	private void setInputWorkSpace(TextView txv, String str) {
		if (txv.getId() == R.id.online) {
			if ("ON".equals(str)) {
				txv.setText(getResources().getString(R.string.connect));
				txv.setBackgroundColor(Color.parseColor("#21AE52"));
				txv.setTag("ON");
			} else {
				txv.setText(getResources().getString(R.string.disconnect));
				txv.setBackgroundColor(Color.RED);
				txv.setTag("OFF");
			}
		} else {
			if ("ON".equals(str)) {
				txv.setBackgroundColor(Color.parseColor("#21AE52"));
				txv.setTag("ON");
			} else {
				txv.setBackgroundColor(Color.RED);
				txv.setTag("OFF");
			}
		}
	}
	
	/**
	 * Handles only the edit screen's return with request code 0 and result code 1; other results
	 * leave the screen unchanged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("ContentFragment", "###onActivityResult###Begin");
		if (requestCode == 0 && resultCode == 1) {
			// Reloads the record by id because the edit screen may have changed its page count and
			// keys.
			tv = TVUtils.newInstance(getActivity()).findById(tv.getId());
			if (tv != null) {
				setKeyLayoutHeight(tv.getPageSize());
				pageText.setText("1/" + tv.getPageSize());
			}
			// Same clear, reset and re-add order as updateContentView, so edited positions and
			// added or removed extra keys show up without duplicates.
			clearNewKeyTextViews();
			resetAllKeyLayout();
			resetAllNewKeyLayout();
		}
		Log.i("ContentFragment", "###onActivityResult###End");
	}
	
	/**
	 * Called on press and move of a dynamic key so the ScrollView listener blocks scrolling until
	 * the finger lifts.
	 */
	public void setContentScrollLock() {
		mContentScrollLock = true;
	}
	
	/**
	 * Starts the spinning line image when the stored address belongs to a bonded device; nothing
	 * changes for an unbonded one.
	 */
	public void runTVConnect() {
		// Uppercased because BluetoothAdapter.getRemoteDevice accepts only upper-case hex
		// addresses and throws IllegalArgumentException otherwise.
		BlUtils.btDev = BlUtils.btAdapt.getRemoteDevice(BlUtils.MacAdr.toUpperCase());
		if (BlUtils.btDev.getBondState() == BluetoothDevice.BOND_BONDED) {
			lineImg.setBackgroundResource(R.drawable.btn02);
			lineImg.startAnimation(animRotate);
			new Thread(new Runnable() {
				@Override
				public void run() {
				}
			}).start();
		}
	}
	
	/**
	 * Click handler for the line button and the power and num1 to num3 keys; each instance keeps
	 * its own on/off flag, flips it per tap and stores it as the key's clickable state.
	 */
	class OnPutClickListener implements View.OnClickListener {
		/**
		 * True means the paired indicator is currently on, or for the line button that the link is
		 * up, so the next tap turns it off.
		 */
		private boolean isCommon = true;
		
		public OnPutClickListener(boolean isCommon) {
			this.isCommon = isCommon;
		}
		
		/**
		 * Used by the static connection methods to line this flag up with changes that did not
		 * come from a tap.
		 */
		public void setStatus(boolean isCommon) {
			this.isCommon = isCommon;
		}
		
		/**
		 * Updates the indicator for the tapped key, connects or disconnects for the line button,
		 * then writes the resulting flag to the Key row for v's tag.
		 */
		@Override
		public void onClick(View v) {
			boolean update_command = false;
			switch (v.getId()) {
				// Example: the flag starts true, so the first tap turns outputOne red with flag
				// false and the second turns it green again with flag true.
				case R.id.power:
					update_command = true;
					if (isCommon) {
						Log.i("ContentFragment", "POWER-OFF");
						outputOne.setTag("OFF");
						outputOne.setBackgroundColor(Color.RED);
						isCommon = false;
					} else {
						Log.i("ContentFragment", "POWER-ON");
						outputOne.setTag("ON");
						outputOne.setBackgroundColor(Color.parseColor("#21AE52"));
						isCommon = true;
					}
					break;
				// num1, num2 and num3 toggle outputTwo, outputThree and outputFour in the same way
				// as power does outputOne.
				case R.id.num1_key:
					update_command = true;
					if (isCommon) {
						Log.i("ContentFragment", "1-OFF");
						outputTwo.setTag("OFF");
						outputTwo.setBackgroundColor(Color.RED);
						isCommon = false;
					} else {
						Log.i("ContentFragment", "1-ON");
						outputTwo.setTag("ON");
						outputTwo.setBackgroundColor(Color.parseColor("#21AE52"));
						isCommon = true;
					}
					break;
				case R.id.num2_key:
					update_command = true;
					if (isCommon) {
						Log.i("ContentFragment", "2-OFF");
						outputThree.setTag("OFF");
						outputThree.setBackgroundColor(Color.RED);
						isCommon = false;
					} else {
						Log.i("ContentFragment", "2-ON");
						outputThree.setTag("ON");
						outputThree.setBackgroundColor(Color.parseColor("#21AE52"));
						isCommon = true;
					}
					break;
				case R.id.num3_key:
					update_command = true;
					if (isCommon) {
						Log.i("ContentFragment", "3-OFF");
						outputFour.setTag("OFF");
						outputFour.setBackgroundColor(Color.RED);
						isCommon = false;
					} else {
						Log.i("ContentFragment", "3-ON");
						outputFour.setTag("ON");
						outputFour.setBackgroundColor(Color.parseColor("#21AE52"));
						isCommon = true;
					}
					break;
				// The flag picks disconnect when true and connect when false; both need a selected
				// record.
				case R.id.line:
					Log.i("ContentFragment", "lineOnClick");
					if (isCommon && tv != null) {
						// Either classic or LE counts as connected; the non-short-circuit operator
						// reads both flags.
						if (BlUtils.isBTConnected | BlUtils.mLeConnected) {
							// The cancel runs on a worker thread, and each view change is posted
							// back to handler.
							new Thread(new Runnable() {
								@Override
								public void run() {
									// The three posts run in order on handler's thread. The line
									// stays unclickable from the first post until the last.
									handler.post(new Runnable() {
										@Override
										public void run() {
											line.setClickable(false);
										}
									});
									// The null check allows a disconnect when no worker thread has
									// been bound.
									if (BlUtils.btToyThread != null) {
										BlUtils.btToyThread.cancel();
									}
									Log.i("ContentFragment", "斷線成功");
									handler.post(new Runnable() {
										@Override
										public void run() {
											Log.i("ContentFragment", "off");
											online.setTag("OFF");
											online.setText(getResources().getString(R.string.disconnect));
											online.setBackgroundColor(Color.RED);
											isCommon = false;
											lineImg.setBackgroundResource(R.drawable.btn01);
											Toast.makeText(getActivity(), getResources().getString(R.string.disconnected), Toast.LENGTH_SHORT).show();
										}
									});
									handler.post(new Runnable() {
										@Override
										public void run() {
											line.setClickable(true);
										}
									});
								}
							}).start();
						} else {
							// With no live connection there is nothing to close, so the indicator
							// is reset at once on the click thread.
							line.setClickable(false);
							Log.i("ContentFragment", "off");
							online.setTag("OFF");
							online.setText(getResources().getString(R.string.disconnect));
							online.setBackgroundColor(Color.RED);
							isCommon = false;
							lineImg.setBackgroundResource(R.drawable.btn01);
							line.setClickable(true);
						}
					} else {
						// Connect branch: the device data come from the entry selected in the
						// list, not from tv.
						if (tv != null) {
							// Posted, so the line button stops taking taps right after this click
							// finishes and stays blocked until the worker thread posts the
							// re-enable.
							handler.post(new Runnable() {
								@Override
								public void run() {
									line.setClickable(false);
								}
							});
							// The stored index selects the list entry; the default -1 is not a
							// valid index for get, so an index must have been saved first.
							int Lindex=share.getInt("LeftSlectIndex", -1);
							final Television selTv=TVManager.newInstance(getActivity()).getTvList().get(Lindex);
							BlUtils.MacAdr=TVManager.newInstance(getActivity()).getTvList().get(Lindex).getMacAdr();
							BlUtils.PinCode=TVManager.newInstance(getActivity()).getTvList().get(Lindex).getPin();
							Log.i("ContentFragment", "LeftSlectIndex="+Lindex);
							Log.i("ContentFragment", "MacAdr="+BlUtils.MacAdr);
							// An empty address starts no attempt, so neither the spin nor the
							// worker thread begins.
							if(BlUtils.MacAdr.length()>0)
							{
								lineImg.setBackgroundResource(R.drawable.btn02);
								lineImg.startAnimation(animRotate);
								// All Bluetooth calls below block, so they run here off the click
								// thread.
								new Thread(
										new Runnable() {
											@Override
											public void run() {
												// Any link that is still open is closed first and
												// the indicator reset, so the new attempt starts
												// from the offline state.
												if (BlUtils.isBTConnected | BlUtils.mLeConnected) {
													BlUtils.btToyThread.cancel();
													handler.post(new Runnable() {
														public void run() {
															offLine(getActivity());
														}
													});
												}
		
												// A record flagged 1 takes the LE path through name
												// scan and connect; any other value takes the
												// classic RFCOMM path.
												if(selTv.getIsBLE()==1){
													Log.i("MainActivity", "BLE Path");
													// A result of 0 means the named device was found;
													// any other result ends in offline with the
													// search-failed toast. The timeout argument here is
													// 5000.
													if(BlUtils.scanLeNameWithTimeout(selTv.getLeName(), 5*1000)==0)
													{
														Log.i("BlUtils", "找到BLE["+selTv.getLeName()+"]");
														// A non-zero result ends in offline with the LE
														// connect-failed toast.
														if(BlUtils.ConnectLeBYbtDevWithTimeout(getActivity(), 5*1000)==0)
														{
															// The socket thread is bound for the record's
															// category and started before the timeout monitor is
															// enabled with 30000 and before any transfer call
															// uses it.
															BlUtils.ThreadBindSock(selTv.getCategory());
															BlUtils.btToyThread.start();
															BlUtils.EnableTimeoutMonitor(getActivity(), 30*1000);
															Log.i("MainActivity", "連接成功...");
															// The success indicator is posted before
															// authentication, so a failed authentication turns
															// it back to offline moments later.
															handler.post(new Runnable() {
																public void run() {
																	onLine(getActivity());
																	Toast.makeText(getActivity(), getResources().getString(R.string.ble_connect_success), Toast.LENGTH_SHORT).show();
																}
															});
															// A non-zero result closes the link and reports the
															// failure; zero goes on to read the output state.
															if(BlUtils.btToyThread.transfer.Authentication(selTv.getAccountIdx(), selTv.getAccountPassWD())!=0)
															{
																Log.e("MainActivity", "認證失敗並斷線");
																BlUtils.btToyThread.cancel();
																handler.post(new Runnable() {
																	public void run() {
																		offLine(getActivity());
																		Toast.makeText(getActivity(), getResources().getString(R.string.authentication_failed), Toast.LENGTH_SHORT).show();
																	}
																});
															}
															// As on the classic path, the outputs are read so that the keys send them on.
															else
															{
																// The current outputs are read so that the dynamic
																// keys change bits of the device's real state and
																// not of a stale one.
																int res = BlUtils.btToyThread.transfer.GetOutput(selTv.getAccountIdx(), selTv.getAccountPassWD());
																// Negative results leave byteOutputState unchanged;
																// for example 5 is stored as 0x05, with only the low
																// eight bits kept.
																if(res >= 0)
																	BlUtils.byteOutputState = (byte)res;
															}
														}
														else
														{
															handler.post(new Runnable() {
																public void run() {
																	offLine(getActivity());
																	Toast.makeText(getActivity(), getResources().getString(R.string.ble_connect_failed), Toast.LENGTH_SHORT).show();
																}
															});
															Log.e("MainActivity", "BLE裝置連接失敗...");
														}
													}
													else
													{
														Log.e("BlUtils", "找不到BLE["+selTv.getLeName()+"]");
														handler.post(new Runnable() {
															public void run() {
																offLine(getActivity());
																Toast.makeText(getActivity(), getResources().getString(R.string.ble_search_failed), Toast.LENGTH_SHORT).show();
															}
														});
														Log.e("MainActivity", "找不到BLE裝置...");
													}
												}
												
												else{
													// Classic path: the address is uppercased here too
													// for getRemoteDevice.
													BlUtils.btDev =  BlUtils.btAdapt.getRemoteDevice(BlUtils.MacAdr.toUpperCase());
													
													try {
														// A bonded device is tried with the secure SPP
														// socket first; an unbonded one goes through the
														// fallbacks in the else branch.
														if (BlUtils.btDev.getBondState() == BluetoothDevice.BOND_BONDED) {
															Log.i("ContentFragment", "開始連接...");
															try {
																// A failure of this secure connect is caught just
																// below and retried with an insecure socket on
																// channel 1.
																BlUtils.btSocket = BlUtils.btDev.createRfcommSocketToServiceRecord(BlUtils.SPP_UUID);
																BlUtils.btSocket.connect();
															} catch (IOException e) {
																e.printStackTrace();
																Log.e("ContentFragment", "連線失敗1-1");
																try {
																	// On models whose name starts with this prefix the
																	// reflective fallback is skipped and the attempt
																	// fails straight away.
																	if(Build.MODEL.startsWith("InFocus")){
																		Log.e("ContentFragment", "連線失敗1-2");
																		throw new IOException("連接失敗1-2...");
																	}
																	// createInsecureRfcommSocket is not reached through
																	// the public API here, so it is looked up by
																	// reflection with the channel number 1.
																	Method m = BlUtils.btDev.getClass().getMethod("createInsecureRfcommSocket", int.class);
																	BlUtils.btSocket = (BluetoothSocket) m.invoke(BlUtils.btDev,1);
																	BlUtils.btSocket.connect();
																} catch (NoSuchMethodException ex) {
																	ex.printStackTrace();
																	Log.e("ContentFragment", "連線失敗1-3");
																	throw new IOException("連接失敗1-3...");
																} catch (IllegalArgumentException ex) {
																	ex.printStackTrace();
																	Log.e("ContentFragment", "連線失敗1-4");
																	throw new IOException("連接失敗1-4...");
																} catch (IllegalAccessException ex) {
																	ex.printStackTrace();
																	Log.e("ContentFragment", "連線失敗1-5");
																	throw new IOException("連接失敗1-5...");
																} catch (InvocationTargetException ex) {
																	ex.printStackTrace();
																	Log.e("ContentFragment", "連線失敗1-6");
																	throw new IOException("連接失敗1-6...");
																}
															}
														} else {
															// For a device that is not bonded, the secure socket on
															// channel 1 is tried first. When it fails, a pairing
															// dialog with the PIN is shown and then the secure
															// SPP socket is tried. An IOException from this last
															// attempt falls through to the outer catch.
															try {
																try {
																	if(Build.MODEL.startsWith("InFocus")){
																		Log.e("ContentFragment", "連線失敗2-1");
																		throw new IOException("連接失敗2-1...");
																	}
																	Method m = BlUtils.btDev.getClass().getMethod("createRfcommSocket", int.class);
																	BlUtils.btSocket = (BluetoothSocket) m.invoke(BlUtils.btDev,1);
																	BlUtils.btSocket.connect();
																} catch (NoSuchMethodException ex) {
																	ex.printStackTrace();
																	Log.e("ContentFragment", "連線失敗2-2");
																	throw new IOException("連接失敗2-2...");
																} catch (IllegalArgumentException ex) {
																	ex.printStackTrace();
																	Log.e("ContentFragment", "連線失敗2-3");
																	throw new IOException("連接失敗2-3...");
																} catch (IllegalAccessException ex) {
																	ex.printStackTrace();
																	Log.e("ContentFragment", "連線失敗2-4");
																	throw new IOException("連接失敗2-4...");
																} catch (InvocationTargetException ex) {
																	ex.printStackTrace();
																	Log.e("ContentFragment", "連線失敗2-5");
																	throw new IOException("連接失敗2-5...");
																}
															} catch (IOException e) {
																e.printStackTrace();
																BlUtils.WaitConfirmMsgDialog(getActivity(), getResources().getString(R.string.pair_loss), getResources().getString(R.string.pair_input_prompt1)+"\n"+BlUtils.PinCode);
																BlUtils.btSocket = BlUtils.btDev.createRfcommSocketToServiceRecord(BlUtils.SPP_UUID);
																BlUtils.btSocket.connect();
															}
														}
														// Reached only after one of the connects above
														// succeeded; the classic flag is set before the
														// socket thread is bound and started.
														BlUtils.isBTConnected = true;
														BlUtils.ThreadBindSock(selTv.getCategory());
														BlUtils.btToyThread.start();
														BlUtils.EnableTimeoutMonitor(getActivity(), 30*1000);
		
														// The account index and password come from tv, while
														// the category and device data above come from the
														// list entry.
														final int res = BlUtils.btToyThread.transfer.GetOutput(tv.getAccountIdx(), tv.getAccountPassWD());
														Log.i("ContentFragment", "連接成功...");
														// The green indicator is set first; a negative read
														// then calls offLine and reverts it.
														handler.post(new Runnable() {
															public void run() {
																Log.i("ContentFragment", "on");
																online.setTag("ON");
																online.setText(getResources().getString(R.string.connect));
																online.setBackgroundColor(Color.parseColor("#21AE52"));
																isCommon = true;
																lineImg.setBackgroundResource(R.drawable.line_green);
																lineImg.clearAnimation();
		
																// A non-negative read becomes the new output bitmask
																// that the dynamic keys modify.
																if(res >= 0)
																{
																	BlUtils.byteOutputState = (byte)res;
																	Toast.makeText(getActivity(), getResources().getString(R.string.remote_connect_success), Toast.LENGTH_SHORT).show();
																}
																else
																{
																	// Closes only the indicator state; the socket thread
																	// started above is not cancelled here.
																	offLine(getActivity().getApplicationContext());
																	Log.i("ContentFragment", "裝置狀態同步失敗並斷線");
																	Toast.makeText(getActivity(), getResources().getString(R.string.remote_sync_failed_disconnect), Toast.LENGTH_SHORT).show();
																}
															}
														});
		
													} catch (IOException e) {
														// Any IOException from the connects, including those
														// converted from reflection errors, ends here and
														// resets the indicator to offline.
														e.printStackTrace();
														handler.post(new Runnable() {
															public void run() {
																Log.i("ContentFragment", "off");
																online.setTag("OFF");
																online.setText(getResources().getString(R.string.disconnect));
																online.setBackgroundColor(Color.RED);
																isCommon = false;
																lineImg.setBackgroundResource(R.drawable.btn01);
																lineImg.clearAnimation();
																Toast.makeText(getActivity(), getResources().getString(R.string.remote_connect_failed), Toast.LENGTH_SHORT).show();
															}
														});
													}
												}
												// Posted after any of the result posts above, so the
												// line button becomes usable only once the outcome
												// is shown.
												handler.post(new Runnable() {
													@Override
													public void run() {
														line.setClickable(true);
													}
												});
												Log.i("ContentFragment", "結束");
											}
										}).start();
							}
						} else {
							Toast.makeText(getActivity(), getResources().getString(R.string.no_choose_control), Toast.LENGTH_SHORT).show();
						}
					}
					break;
			}
			
			// The command frame is built here but never sent
			if(BlUtils.isBTConnected && update_command){
				// Filled only when a classic link is up and an output key was tapped.
				byte[]byteCmd=new byte[8];
				byteCmd[1]= 8;
				byteCmd[2]= -96;
				byteCmd[4]= 0x01;
				byteCmd[6]= 0x01;
				byteCmd[7]= -86;
			}
			
			// Stores the flag against v's tag, so initOutputView can later rebuild the key's
			// listener in this state.
			if (tv != null) {
				// Example: after a tap that turned outputTwo red, isCommon is false and 0 is
				// stored for "num1". For the line button's threaded paths, the value stored is the
				// one before the worker thread finishes.
				int clickable = isCommon ? 1 : 0;
				Key key = new Key();
				key.setKeyId(v.getTag().toString());
				key.setTvId(tv.getId());
				key.setIsClickable(clickable);
				KeyUtils.newInstance(getActivity()).updateIsClickable(key);
			}
		}
	}
	
	/**
	 * Touch handler for the extra keys: each press and release posts the matching drawable and
	 * queues the device command for that key name on keyActions.
	 */
	class OnCustomTouchClickListener implements View.OnTouchListener {
		private boolean isCommon = true;
		
		public OnCustomTouchClickListener(boolean isCommon) {
			this.isCommon = isCommon;
		}
		
		@Override
		public boolean onTouch(final View v, MotionEvent event) {
			// Looks the key up by its keyId tag on every event; the record and the row must exist,
			// since the name is read without a null check.
			Key key = KeyUtils.newInstance(getActivity()).findNewKeys(v.getTag().toString(), tv.getId());
			switch (event.getAction()) {
				// On press, the side menu and the content scroll are locked so dragging on a key
				// does not move the screen.
				case MotionEvent.ACTION_DOWN:
					MainActivity.menu.setSlidingLock();
					setContentScrollLock();
					
					// UP, STOP and DOWN each own one bit of the output bitmask: 0x01, 0x02 and
					// 0x04.
					if(key.getName().toString().equals("UP")) {
						keyActions.execute(
								new Runnable() {
									@Override
									public void run() {
										// Taken before the shared bitmask is read and held until
										// the send returns.
										lock.lock();
										handler.post(new Runnable() {
											@Override
											public void run() {
												v.setBackgroundResource(R.drawable.shutter_up_focus);
											}
										});
										
										// Without a link only the not-connected toast is shown and
										// the bitmask is left unchanged.
										if(!BlUtils.isBTConnected && !BlUtils.mLeConnected){
											Log.i("ContentFragment", "未連線");
											handler.post(new Runnable() {
												public void run() {
													Toast.makeText(getActivity(), getResources().getString(R.string.not_connect), Toast.LENGTH_SHORT).show();
												}
											});
										}
										else
										{
											// Example: with state 0x04 while DOWN is held,
											// pressing UP makes 0x05, and the whole byte is sent.
											BlUtils.byteOutputState |= 0x01;
										}
										
										// Any non-zero result from SetOutput counts as a failed
										// write and shows a toast.
										if(BlUtils.isBTConnected | BlUtils.mLeConnected){
											if(BlUtils.btToyThread.transfer.SetOutput(tv.getAccountIdx(), tv.getAccountPassWD(), BlUtils.byteOutputState)!=0){
												Log.i("ContentFragment", "藍芽命令寫入失敗");
												handler.post(new Runnable() {
													public void run() {
														Toast.makeText(getActivity(), getResources().getString(R.string.command_write_failed), Toast.LENGTH_SHORT).show();
													}
												});
											}
		
										}
										lock.unlock();
									}
								});
					}
					else if(key.getName().toString().equals("STOP")) {
						keyActions.execute(
								new Runnable() {
									@Override
									public void run() {
										lock.lock();
										handler.post(new Runnable() {
											@Override
											public void run() {
												v.setBackgroundResource(R.drawable.shutter_stop_focus);
											}
										});
		
										if(!BlUtils.isBTConnected && !BlUtils.mLeConnected){
											Log.i("ContentFragment", "未連線");
											handler.post(new Runnable() {
												public void run() {
													Toast.makeText(getActivity(), getResources().getString(R.string.not_connect), Toast.LENGTH_SHORT).show();
												}
											});
										}
										else
										{
											// STOP sets bit 0x02; for example 0x01 becomes 0x03.
											BlUtils.byteOutputState |= 0x02;
										}
		
										if(BlUtils.isBTConnected | BlUtils.mLeConnected){
											if(BlUtils.btToyThread.transfer.SetOutput(tv.getAccountIdx(), tv.getAccountPassWD(), BlUtils.byteOutputState)!=0){
												
												Log.i("ContentFragment", "藍芽命令寫入失敗");
												handler.post(new Runnable() {
													public void run() {
														Toast.makeText(getActivity(), getResources().getString(R.string.command_write_failed), Toast.LENGTH_SHORT).show();
													}
												});
											}
										}
										lock.unlock();
									}
								});
					}
					else if(key.getName().toString().equals("DOWN")) {
						keyActions.execute(
								new Runnable() {
									@Override
									public void run() {
										lock.lock();
										handler.post(new Runnable() {
											@Override
											public void run() {
												v.setBackgroundResource(R.drawable.shutter_down_focus);
											}
										});
										if(!BlUtils.isBTConnected && !BlUtils.mLeConnected){
											Log.i("ContentFragment", "未連線");
											handler.post(new Runnable() {
												public void run() {
													Toast.makeText(getActivity(), getResources().getString(R.string.not_connect), Toast.LENGTH_SHORT).show();
												}
											});
										}
										else
										{
											// DOWN sets bit 0x04; for example 0x00 becomes 0x04.
											BlUtils.byteOutputState |= 0x04;
										}
		
										if(BlUtils.isBTConnected | BlUtils.mLeConnected){
											if(BlUtils.btToyThread.transfer.SetOutput(tv.getAccountIdx(), tv.getAccountPassWD(), BlUtils.byteOutputState) != 0) {
												Log.i("ContentFragment", "藍芽命令寫入失敗");
												handler.post(new Runnable() {
													public void run() {
														Toast.makeText(getActivity(), getResources().getString(R.string.command_write_failed), Toast.LENGTH_SHORT).show();
													}
												});
											}
		
										}
										lock.unlock();
									}
								});
					}
					else if(key.getName().toString().equals("UnLock"))
					{
						keyActions.execute(
								new Runnable() {
									@Override
									public void run() {
										lock.lock();
										handler.post(new Runnable() {
											@Override
											public void run() {
												v.setBackgroundResource(R.drawable.unlock_focus);
											}
										});
										if(!BlUtils.isBTConnected && !BlUtils.mLeConnected){
											Log.i("ContentFragment", "未連線");
											handler.post(new Runnable() {
												public void run() {
													Toast.makeText(getActivity(), getResources().getString(R.string.not_connect), Toast.LENGTH_SHORT).show();
												}
											});
										}
										// UnLock, Lock and Trunk send a single command on press
										// through their BlUtils calls instead of changing the
										// bitmask.
										if(BlUtils.isBTConnected | BlUtils.mLeConnected){
											if(BlUtils.runUnlockCMD(tv) != 0){
												Log.i("ContentFragment", "藍芽命令寫入失敗");
												handler.post(new Runnable() {
													public void run() {
														Toast.makeText(getActivity(), getResources().getString(R.string.command_write_failed), Toast.LENGTH_SHORT).show();
													}
												});
											}
										}
										lock.unlock();
									}
								});
					}
					else if(key.getName().toString().equals("Lock"))
					{
						keyActions.execute(
								new Runnable() {
									@Override
									public void run() {
										lock.lock();
										handler.post(new Runnable() {
											@Override
											public void run() {
												v.setBackgroundResource(R.drawable.lock_focus);
											}
										});
										if(!BlUtils.isBTConnected && !BlUtils.mLeConnected){
											Log.i("ContentFragment", "未連線");
											handler.post(new Runnable() {
												public void run() {
													Toast.makeText(getActivity(), getResources().getString(R.string.not_connect), Toast.LENGTH_SHORT).show();
												}
											});
										}
										if(BlUtils.isBTConnected | BlUtils.mLeConnected){
											// Same pattern as UnLock, using runLockCMD with the
											// record.
											if(BlUtils.runLockCMD(tv) != 0){
												Log.i("ContentFragment", "藍芽命令寫入失敗");
												handler.post(new Runnable() {
													public void run() {
														Toast.makeText(getActivity(), getResources().getString(R.string.command_write_failed), Toast.LENGTH_SHORT).show();
													}
												});
											}
										}
										lock.unlock();
									}
								});
					}
					else if(key.getName().toString().equals("Trunk"))
					{
						keyActions.execute(
								new Runnable() {
									@Override
									public void run() {
										lock.lock();
										handler.post(new Runnable() {
											@Override
											public void run() {
												v.setBackgroundResource(R.drawable.trunk_focus);
											}
										});
										if(!BlUtils.isBTConnected && !BlUtils.mLeConnected){
											Log.i("ContentFragment", "未連線");
											handler.post(new Runnable() {
												public void run() {
													Toast.makeText(getActivity(), getResources().getString(R.string.not_connect), Toast.LENGTH_SHORT).show();
												}
											});
										}
										if(BlUtils.isBTConnected | BlUtils.mLeConnected){
											// Trunk uses runUnlock2CMD with the record.
											if(BlUtils.runUnlock2CMD(tv) != 0){
												Log.i("ContentFragment", "藍芽命令寫入失敗");
												handler.post(new Runnable() {
													public void run() {
														Toast.makeText(getActivity(), getResources().getString(R.string.command_write_failed), Toast.LENGTH_SHORT).show();
													}
												});
											}
										}
										lock.unlock();
									}
								});
					}
					break;
				// Moving keeps both locks set in case another touch cleared them between events.
				case MotionEvent.ACTION_MOVE:
					MainActivity.menu.setSlidingLock();
					setContentScrollLock();
					break;
				// Release and cancel clear the menu lock; the scroll lock is cleared by the
				// ScrollView listener.
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					MainActivity.menu.clrSlidingLock();
					if(key.getName().toString().equals("UP")) {
						keyActions.execute(
								new Runnable() {
									@Override
									public void run() {
										lock.lock();
										handler.post(new Runnable() {
											@Override
											public void run() {
												v.setBackgroundResource(R.drawable.shutter_up_default);
											}
										});
										if(!BlUtils.isBTConnected && !BlUtils.mLeConnected){
											Log.i("ContentFragment", "未連線");
											handler.post(new Runnable() {
												public void run() {
													Toast.makeText(getActivity(), getResources().getString(R.string.not_connect), Toast.LENGTH_SHORT).show();
												}
											});
										}
										else
										{
											// Example: with 0x05, clearing bit 0x01 leaves 0x04,
											// which is sent so the device sees UP released while
											// DOWN stays held.
											BlUtils.byteOutputState &= (~1);
										}
										if(BlUtils.isBTConnected | BlUtils.mLeConnected){
											if(BlUtils.btToyThread.transfer.SetOutput(tv.getAccountIdx(), tv.getAccountPassWD(), BlUtils.byteOutputState) != 0){
												Log.i("ContentFragment", "藍芽命令寫入失敗");
												handler.post(new Runnable() {
													public void run() {
														Toast.makeText(getActivity(), getResources().getString(R.string.command_write_failed), Toast.LENGTH_SHORT).show();
													}
												});
											}
										}
										lock.unlock();
									}
								});
					}
					else if(key.getName().toString().equals("STOP")) {
						keyActions.execute(
								new Runnable() {
									@Override
									public void run() {
										lock.lock();
										handler.post(new Runnable() {
											@Override
											public void run() {
												v.setBackgroundResource(R.drawable.shutter_stop_default);
											}
										});
		
										if(!BlUtils.isBTConnected && !BlUtils.mLeConnected){
											Log.i("ContentFragment", "未連線");
											handler.post(new Runnable() {
												public void run() {
													Toast.makeText(getActivity(), getResources().getString(R.string.not_connect), Toast.LENGTH_SHORT).show();
												}
											});
										}
										else
										{
											// Clearing bit 0x02 turns, for example, 0x03 into
											// 0x01.
											BlUtils.byteOutputState &= (~2);
										}
		
										if(BlUtils.isBTConnected | BlUtils.mLeConnected){
											if(BlUtils.btToyThread.transfer.SetOutput(tv.getAccountIdx(), tv.getAccountPassWD(), BlUtils.byteOutputState) != 0){
												Log.i("ContentFragment", "藍芽命令寫入失敗");
												handler.post(new Runnable() {
													public void run() {
														Toast.makeText(getActivity(), getResources().getString(R.string.command_write_failed), Toast.LENGTH_SHORT).show();
													}
												});
											}
										}
										lock.unlock();
									}
								});
					}
					else if(key.getName().toString().equals("DOWN")) {
						keyActions.execute(
								new Runnable() {
									@Override
									public void run() {
										lock.lock();
										handler.post(new Runnable() {
											@Override
											public void run() {
												v.setBackgroundResource(R.drawable.shutter_down_default);
											}
										});
		
										if(!BlUtils.isBTConnected && !BlUtils.mLeConnected){
											Log.i("ContentFragment", "未連線");
											handler.post(new Runnable() {
												public void run() {
													Toast.makeText(getActivity(), getResources().getString(R.string.not_connect), Toast.LENGTH_SHORT).show();
												}
											});
										}
										else
										{
											// Clearing bit 0x04 turns, for example, 0x05 into
											// 0x01.
											BlUtils.byteOutputState &= (~4);
										}
		
										if(BlUtils.isBTConnected | BlUtils.mLeConnected){
											if(BlUtils.btToyThread.transfer.SetOutput(tv.getAccountIdx(), tv.getAccountPassWD(), BlUtils.byteOutputState) != 0){
												Log.i("ContentFragment", "藍芽命令寫入失敗");
												handler.post(new Runnable() {
													public void run() {
														Toast.makeText(getActivity(), getResources().getString(R.string.command_write_failed), Toast.LENGTH_SHORT).show();
													}
												});
											}
										}
										lock.unlock();
									}
								});
					}
					else if(key.getName().toString().equals("UnLock")) {
						keyActions.execute(
								new Runnable() {
									@Override
									public void run() {
										lock.lock();
										handler.post(new Runnable() {
											@Override
											public void run() {
												v.setBackgroundResource(R.drawable.unlock_default);
											}
										});
										// For UnLock, Lock and Trunk the release only restores the
										// default drawable and warns when offline; no command is
										// sent.
										if(!BlUtils.isBTConnected && !BlUtils.mLeConnected){
											Log.i("ContentFragment", "未連線");
											handler.post(new Runnable() {
												public void run() {
													Toast.makeText(getActivity(), getResources().getString(R.string.not_connect), Toast.LENGTH_SHORT).show();
												}
											});
										}
										lock.unlock();
									}
								});
					}
					else if(key.getName().toString().equals("Lock")) {
						keyActions.execute(
								new Runnable() {
									@Override
									public void run() {
										lock.lock();
										handler.post(new Runnable() {
											@Override
											public void run() {
												v.setBackgroundResource(R.drawable.lock_default);
											}
										});
										if(!BlUtils.isBTConnected && !BlUtils.mLeConnected){
											Log.i("ContentFragment", "未連線");
											handler.post(new Runnable() {
												public void run() {
													Toast.makeText(getActivity(), getResources().getString(R.string.not_connect), Toast.LENGTH_SHORT).show();
												}
											});
										}
										lock.unlock();
									}
								});
					}
					else if(key.getName().toString().equals("Trunk")) {
						keyActions.execute(
								new Runnable() {
									@Override
									public void run() {
										lock.lock();
										handler.post(new Runnable() {
											@Override
											public void run() {
												v.setBackgroundResource(R.drawable.trunk_default);
											}
										});
										if(!BlUtils.isBTConnected && !BlUtils.mLeConnected){
											Log.i("ContentFragment", "未連線");
											handler.post(new Runnable() {
												public void run() {
													Toast.makeText(getActivity(), getResources().getString(R.string.not_connect), Toast.LENGTH_SHORT).show();
												}
											});
										}
										lock.unlock();
									}
								});
					}
					break;
				default:
					Log.i("event.getAction()", "" + event.getAction());
					break;
			}
			// Returning false lets the view's own touch handling run, and since the key is
			// clickable it keeps receiving the move and release events.
			return false;
		}
		
	}
	
	/**
	 * One lock shared by every press and release action of the dynamic keys, so their
	 * read-modify-send of BlUtils.byteOutputState runs one at a time.
	 */
	private ReentrantLock lock = new ReentrantLock();

	/**
	 * Runs the press and release actions one after another in the order the touches happened, so
	 * a quick tap's release never runs before its press.
	 */
	private final ExecutorService keyActions = Executors.newSingleThreadExecutor();
	
}
