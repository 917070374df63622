/*
 * Hosts the remote-control screen: a ContentFragment with a left list menu and a right secondary
 * menu on a SlidingMenu, plus the Bluetooth link to the television picked in the left list.
 * onCreate switches the adapter on if it was off and records that earlier state in BlUtils.
 * onLeftListSelected connects on a background thread, over BLE or over a classic RFCOMM socket,
 * then authenticates, posting its view and Toast changes back through the main-thread handler.
 * onPause cancels the link unless an auto mode is running, and the exit dialog restores the
 * adapter's earlier state before killing the process. Connection state is shared through static
 * fields of BlUtils and this class.
 */
package com.valsavo.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.valsavo.sdk.bluetooth.BlUtils;
import com.valsavo.sdk.entity.Television;
import com.valsavo.sdk.fragment.ContentFragment;
import com.valsavo.sdk.fragment.LeftFragment;
import com.valsavo.sdk.fragment.RightFragment;
import com.valsavo.sdk.utils.DipAndPxUtil;
import com.valsavo.sdk.utils.ToastUtils;
import com.valsavo.sdk.view.CommonDialog;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MainActivity extends FragmentActivity implements
		RightFragment.OnRightListSelectedListener, ContentFragment.OnMenuClickedListener,
		LeftFragment.OnLeftListSelectedListener {

	/**
	 * Static so the connect thread and onPause can reach it; onLeftListSelected replaces it with
	 * the fragment attached to R.id.content, which is a different instance from the one created
	 * here.
	 */
	public static ContentFragment contentFrag = new ContentFragment();
	public static SlidingMenu menu;
	public static Context myContext;

	/**
	 * Built while the activity is constructed on the main thread, so Runnables posted from the
	 * connect thread run on the UI thread.
	 */
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTitle(R.string.app_name);
		setContentView(R.layout.frame_content);
		BlUtils.init(getApplicationContext());
		myContext = this;
		// 选择城市侧边菜单
		RightFragment rightMenuFragment = new RightFragment();
		LeftFragment leftMenuFragment = new LeftFragment();
		// commit() only schedules each of these three transactions, so they run after onCreate has
		// finished building the SlidingMenu below.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu, leftMenuFragment).commit();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame_two, rightMenuFragment).commit();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content, new ContentFragment()).commit();

		// Only the left list reports selections here; onRightListSelected is empty.
		leftMenuFragment.setOnLeftListSelectedListener(this);

		// LEFT_RIGHT mode gives a left menu (frame_menu) and a right secondary menu
		// (menu_frame_two), each toggled from onMenuButtonClicked.
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT_RIGHT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowWidthRes(R.dimen.slidingmenu_shadowWidth);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.frame_menu);
		menu.setBehindScrollScale(0);
		menu.setBehindWidth(DipAndPxUtil.dipToPx(this, 100));
		menu.setSecondaryShadowDrawable(R.drawable.shadow);
		menu.setFadeDegree(0.35f);
		menu.setSecondaryMenu(R.layout.menu_frame_two);

		// 记录蓝芽原始开关状态
		BlUtils.btAdapt = BluetoothAdapter.getDefaultAdapter();
		// Kept as the state from before this screen touched the adapter; exit compares it with
		// STATE_OFF to decide whether to switch Bluetooth off again.
		BlUtils.oldBTStatus = BlUtils.btAdapt.getState();
		// 打开蓝芽设备(disable => 10, enable => 12)
		if (BlUtils.oldBTStatus == BluetoothAdapter.STATE_OFF) {
			// enable() returns at once while the adapter is still turning on, so it may not be
			// ready yet when the first television is picked.
			BlUtils.btAdapt.enable();
			handler.post(new Runnable() {

				@Override
				public void run() {
					ToastUtils.makeText(
							getResources().getString(R.string.enable_bluetooth),
							getApplicationContext());
				}
			});
		}
	}

	@Override
	public void onMenuButtonClicked(View view) {

		// situation_layout toggles the right secondary menu and control_layout the left one;
		// pressing either while its menu is open returns to the content.
		switch (view.getId()) {
		case R.id.situation_layout:
			if (menu.isSecondaryMenuShowing()) {
				menu.showContent();
			} else {
				menu.showSecondaryMenu();
			}
			break;
		case R.id.control_layout:
			if (menu.isMenuShowing()) {
				menu.showContent();
			} else {
				menu.showMenu();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onRightListSelected(int position) {
	}

	@Override
	public void onLeftListSelected(final Television tv) {
		// Fetches the fragment that is actually in R.id.content, so the thread below and onPause
		// update the visible view.
		contentFrag = (ContentFragment) getSupportFragmentManager()
				.findFragmentById(R.id.content);
		contentFrag.updateContentView(tv);

		// 蓝芽連接
		new Thread(new Runnable() {

			// Runs off the UI thread because scanning, connecting and authentication wait on the
			// radio; a television whose MAC address is empty makes this thread do nothing.
			@Override
			public void run() {

				// 判断电视机的MAC地址不为空，则进行远程连接或蓝牙连接
				if (!"".equals(tv.getMacAdr())) {
					// 开启蓝芽模块
					BlUtils.btAdapt = BluetoothAdapter.getDefaultAdapter();
					// 打开蓝芽设备(disable => 10, enable => 12)
					if (BlUtils.btAdapt.getState() == BluetoothAdapter.STATE_OFF) {
						// Enabled again in case the adapter was switched off after onCreate.
						BlUtils.btAdapt.enable();
					}

					// A link from an earlier selection is cancelled and the screen marked offline
					// before the new attempt; posts run in order, so that offLine comes before
					// TryConnectLine.
					if (BlUtils.isBTConnected || BlUtils.mLeConnected) {
						BlUtils.btToyThread.cancel();

						handler.post(new Runnable() {
							@Override
							public void run() {
								contentFrag
										.offLine(getApplicationContext());
							}
						});
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							contentFrag.TryConnectLine();
						}
					});

					// 如果是BLE型，则BLE connect逻辑
					if (tv.getIsBLE() == 1) {
						// isBLE equal to 1 takes this path; any other value connects by MAC
						// address below. A scan result other than 0 within 5000 ms posts the
						// failure and returns before any connect attempt.
						Log.i("MainActivity", "BLE Path");
						// 找BLE
						if (0 == BlUtils.scanLeNameWithTimeout(tv.getLeName(),
								5000)) {
							Log.i("BlUtils", "找到BLE[" + tv.getLeName() + "]");
						} else {
							Log.e("BlUtils", "找不到BLE[" + tv.getLeName() + "]");
							handler.post(new Runnable() {
								@Override
								public void run() {
									contentFrag
											.offLine(getApplicationContext());
									Toast.makeText(
											MainActivity.this,
											getResources().getString(
													R.string.ble_search_failed),
											Toast.LENGTH_SHORT).show();
								}
							});
							Log.e("MainActivity", "連接失敗...");
							return;
						}
						// BLE 连接
						if (0 == BlUtils.ConnectLeBYbtDevWithTimeout(
								MainActivity.this, 5000)) {
							// 绑定socket
							BlUtils.ThreadBindSock(tv.getCategory());
							// 开启线程
							BlUtils.btToyThread.start();
							// 监听状態
							BlUtils.EnableTimeoutMonitor(MainActivity.this,
									30000);
							// Reached after the link is bound to the television's category, the
							// worker thread is started and the 30000 ms timeout monitor is
							// enabled; authentication below goes through btToyThread.transfer, so
							// it comes after those steps.
							Log.i("MainActivity", "連接成功...");
							handler.post(new Runnable() {
								@Override
								public void run() {
									contentFrag
											.onLine(getApplicationContext());
									Toast.makeText(
											MainActivity.this,
											getResources()
													.getString(
															R.string.ble_connect_success),
											Toast.LENGTH_SHORT).show();
								}
							});

							// 验证用户
							if (0 != BlUtils.btToyThread.transfer
									.Authentication(tv.getAccountIdx(),
											tv.getAccountPassWD())) {
								// A non-zero Authentication result drops the new link; onLine was
								// posted first, so this offLine follows it in the same handler
								// queue.
								Log.e("MainActivity", "認證失敗並斷線");
								BlUtils.btToyThread.cancel();

								handler.post(new Runnable() {
									@Override
									public void run() {
										contentFrag
												.offLine(getApplicationContext());
										Toast.makeText(
												MainActivity.this,
												getResources()
														.getString(
																R.string.authentication_failed),
												Toast.LENGTH_SHORT).show();
									}
								});
							}

						} else {

							handler.post(new Runnable() {
								@Override
								public void run() {
									contentFrag
											.offLine(getApplicationContext());
									Toast.makeText(
											MainActivity.this,
											getResources()
													.getString(
															R.string.ble_connect_failed),
											Toast.LENGTH_SHORT).show();
								}
							});

							// A connect that does not return 0 within 5000 ms only reports the
							// failure; nothing is bound or started.
							Log.e("MainActivity", "連接失敗...");
						}

					}// 如果是EDR型，则EDR connect逻辑
					else {
						Log.i("MainActivity", "EDR Path");
						// The address is upper-cased because BluetoothAdapter.getRemoteDevice
						// accepts only upper-case hex addresses and throws on others.
						BlUtils.btDev = BlUtils.btAdapt
								.getRemoteDevice(tv.getMacAdr().toUpperCase());
						try {
							// A bonded device first tries a socket on the SPP UUID; an unbonded
							// one goes to the channel-1 attempt in the else branch.
							if (BlUtils.btDev.getBondState() == BluetoothDevice.BOND_BONDED) {
								Log.i("MainActivity", "開始連接...");
								try {
									BlUtils.btSocket = BlUtils.btDev
											.createRfcommSocketToServiceRecord(BlUtils.SPP_UUID);
									BlUtils.btSocket.connect();
								} catch (IOException e1) {
									e1.printStackTrace();
									Log.e("MainActivity", "連線失敗1-1");

									// Fallback after a failed SPP connect:
									// createInsecureRfcommSocket(1) is reached through reflection,
									// except when Build.MODEL starts with the listed prefix, which
									// fails at once. Each reflection failure is rethrown as an
									// IOException that the outer catch reports as
									// remote_connect_failed.
									try {
										if (Build.MODEL.startsWith("InFocus")) {
											Log.e("MainActivity", "連線失敗1-2");
											throw new IOException(
													"連接失敗1-2...");
										} else {

											Method m = BlUtils.btDev
													.getClass()
													.getMethod(
															"createInsecureRfcommSocket",
															new Class[] { int.class });
											BlUtils.btSocket = (BluetoothSocket) m
													.invoke(BlUtils.btDev, 1);
											BlUtils.btSocket.connect();
										}
									} catch (NoSuchMethodException e) {
										e.printStackTrace();
										Log.e("MainActivity", "連線失敗1-3");
										throw new IOException("連接失敗1-3...");
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
										Log.e("MainActivity", "連線失敗1-4");
										throw new IOException("連接失敗1-4...");
									} catch (IllegalAccessException e) {
										e.printStackTrace();
										Log.e("MainActivity", "連線失敗1-5");
										throw new IOException("連接失敗1-5...");
									} catch (InvocationTargetException e) {
										e.printStackTrace();
										Log.e("MainActivity", "連線失敗1-6");
										throw new IOException("連接失敗1-6...");
									}
								}

							} else {
								// An unpaired device tries the secure socket on channel 1 first, so the password
								// goes only over an authenticated, encrypted link. Only if that fails is the user
								// shown the PIN before a secure connect.
								try {
									try {
										// The same model prefix skips the reflective
										// createRfcommSocket(1) call, and every failure here
										// becomes an IOException caught just below, which leads to
										// the PIN prompt.
										if (Build.MODEL.startsWith("InFocus")) {
											Log.e("MainActivity", "連線失敗2-1");
											throw new IOException("連接失敗2-1...");
										} else {

											Method m = BlUtils.btDev
													.getClass()
													.getMethod(
															"createRfcommSocket",
															new Class[] { int.class });
											BlUtils.btSocket = (BluetoothSocket) m
													.invoke(BlUtils.btDev, 1);
											BlUtils.btSocket.connect();
										}
									} catch (NoSuchMethodException e) {
										e.printStackTrace();
										Log.e("MainActivity", "連線失敗2-2");
										throw new IOException("連接失敗2-2...");
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
										Log.e("MainActivity", "連線失敗2-3");
										throw new IOException("連接失敗2-3...");
									} catch (IllegalAccessException e) {
										e.printStackTrace();
										Log.e("MainActivity", "連線失敗2-4");
										throw new IOException("連接失敗2-4...");
									} catch (InvocationTargetException e) {
										e.printStackTrace();
										Log.e("MainActivity", "連線失敗2-5");
										throw new IOException("連接失敗2-5...");
									}
								} catch (IOException e) {
									// Shows the pair-loss message with the television's PIN, then
									// connects a socket on the SPP UUID; if that throws too, the
									// outer catch reports the failure.
									e.printStackTrace();
									// 配对遗失时提示用户重新配对，再以安全方式连接
									BlUtils.WaitConfirmMsgDialog(MainActivity.this, MainActivity.this
											.getResources().getString(
													R.string.pair_loss), MainActivity.this.getResources()
											.getString(R.string.pair_input_prompt1)
											+ "\n" + tv.getPin());
									BlUtils.btSocket = BlUtils.btDev
											.createRfcommSocketToServiceRecord(BlUtils.SPP_UUID);
									BlUtils.btSocket.connect();
								}
							}

							// Both classic branches end here with btSocket connected; this flag
							// and mLeConnected are what onPause and the next selection check
							// before cancelling btToyThread.
							BlUtils.isBTConnected = true;
							// 绑定socket
							BlUtils.ThreadBindSock(tv.getCategory());
							// 开启线程
							BlUtils.btToyThread.start();
							// 监听状態
							BlUtils.EnableTimeoutMonitor(MainActivity.this, 30000);
							Log.i("MainActivity", "連接成功...");
							handler.post(new Runnable() {
								@Override
								public void run() {
									contentFrag.onLine(getApplicationContext());
									Toast.makeText(
											MainActivity.this,
											getResources().getString(
													R.string.remote_connect_success),
											Toast.LENGTH_SHORT).show();
								}
							});

							// 验证用户
							if (0 != BlUtils.btToyThread.transfer.Authentication(
									tv.getAccountIdx(), tv.getAccountPassWD())) {
								Log.e("MainActivity", "認證失敗並斷線");
								BlUtils.btToyThread.cancel();

								handler.post(new Runnable() {
									@Override
									public void run() {
										contentFrag
												.offLine(getApplicationContext());
										Toast.makeText(
												MainActivity.this,
												getResources()
														.getString(
																R.string.authentication_failed),
												Toast.LENGTH_SHORT).show();
									}
								});
							}
						} catch (IOException ex) {
							// Any IOException left on the classic path marks the screen offline
							// and shows remote_connect_failed; nothing is bound or started.
							handler.post(new Runnable() {
								@Override
								public void run() {
									contentFrag.offLine(getApplicationContext());
									Toast.makeText(
											MainActivity.this,
											getResources()
													.getString(
															R.string.remote_connect_failed),
											Toast.LENGTH_SHORT).show();
								}
							});
							Log.e("MainActivity", "連接失敗...");
							ex.printStackTrace();
						}
					}
				}
			}
		}).start();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			// While onLineLayout is visible, Back only hides it and returns false without calling
			// super, so that press neither opens the exit dialog nor closes the screen.
			if (ContentFragment.onLineLayout != null
					&& ContentFragment.onLineLayout.getVisibility() == View.VISIBLE) {
				ContentFragment.onLineLayout.setVisibility(View.INVISIBLE);
				return false;
			} else {
				// Consumed, so that the key's release does not finish the screen under the dialog.
				exit();
				return true;
			}
		}
		}
		// Every key other than Back gets the default handling.
		return super.onKeyDown(keyCode, event);
	}

	private void exit() {
		// Confirm ends the whole app and cancel only closes the dialog.
		final CommonDialog dialog = new CommonDialog(MainActivity.this,
				R.style.MyDialog);
		dialog.setContentView(R.layout.common_dialog);
		dialog.setMessage(getResources().getString(R.string.really_exit_system))
				.setPositiveButton(
						getResources().getString(R.string.confirm), new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Switches Bluetooth off only if it was off before onCreate
								// enabled it, giving back the user's earlier setting.
								if (BlUtils.oldBTStatus == BluetoothAdapter.STATE_OFF) {
									BlUtils.btAdapt.disable();
									handler.post(new Runnable() {

										@Override
										public void run() {
											ToastUtils.makeText(
													getResources()
															.getString(
																	R.string.restore_bluetooth_status),
													getApplicationContext());
										}
									});
								}
								finish();
								// Ends the process right after finish(), so the static state in
								// BlUtils and in this class starts fresh on the next launch.
								android.os.Process.killProcess(android.os.Process.myPid());
								dialog.dismiss();
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.cancel), new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();

							}
						}).show();
	}

	@Override
	public void onPause() {
		Log.i("MainActivity", "onPause");
		super.onPause();

		// The link is kept while auto-unlock or auto mode runs; otherwise leaving the screen marks
		// it offline and cancels btToyThread on a separate thread, away from the UI thread.
		if ((BlUtils.isBTConnected || BlUtils.mLeConnected)
				&& !BlUtils.btAutoUnlockRun && !BlUtils.isRunAutoMode) {
			contentFrag.offLine(getApplicationContext());
			new Thread(new Runnable() {

				@Override
				public void run() {
					BlUtils.btToyThread.cancel();
				}
			}).start();
		}
	}

}
