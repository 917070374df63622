/*
 * Shows the accounts stored for the selected TV in a grid and runs the Bluetooth exchanges that
 * sync or remove them. The first three cells are fixed actions (add, sync, share the TV); the
 * remaining cells are accounts. Taps either start NewAccountActivity or ShareQuickCodeActivity, or
 * run a worker thread. That thread shows a progress dialog, opens a BLE or classic RFCOMM link
 * through the static state in BlUtils, works over BlUtils.btToyThread, then cancels the link and
 * dismisses the dialog. Workers change the UI only through two Handlers bound to the main thread,
 * and every list change reloads UserManager by TV id before notifying AccountAdapter. A long press
 * opens AccountEditDialog and sets a shared flag that suppresses the click the grid can deliver
 * afterwards; each way out of the dialog clears that flag.
 */
package com.valsavo.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valsavo.sdk.bluetooth.BlUtils;
import com.valsavo.sdk.entity.User;
import com.valsavo.sdk.fragment.ContentFragment;
import com.valsavo.sdk.manager.TVManager;
import com.valsavo.sdk.manager.UserManager;
import com.valsavo.sdk.utils.Constants;
import com.valsavo.sdk.utils.ToastUtils;
import com.valsavo.sdk.view.AccountEditDialog;
import com.valsavo.sdk.view.CommonDialog;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Holds no account data itself: the grid reads UserManager's list directly, so every change to
 * that list must be followed by notifyDataSetChanged on adapter, or the grid shows stale or
 * out-of-range cells.
 */
public class AccountManagementActivity extends Activity {

	private TextView headTitle;
	private ImageView back;
	private GridView gridView;

	/**
	 * One adapter shared by the grid and the worker threads; the workers call notifyDataSetChanged
	 * on it only from runnables posted to the main thread.
	 */
	private AccountAdapter adapter;

	/**
	 * Source of the current TV (id, MAC address, category, share serial, PIN) for loading accounts
	 * and for the classic Bluetooth path, while the BLE decisions read MainActivity.contentFrag.tv
	 * instead.
	 */
	private TVManager tvmanager;
	/**
	 * Owns the account list for one TV; selectAllUserByTvId refills it, and getUserList is what
	 * the adapter and the click handlers index by grid position.
	 */
	private UserManager manager;
	/**
	 * Kept in a field so the listeners created inside the delete handler can dismiss the dialog
	 * they belong to.
	 */
	private CommonDialog confirmDialog;
	
	private boolean CurLineStatus;  
	
	/**
	 * Both handlers are created while the activity is constructed on the main thread, so they post
	 * to the main looper's single queue. Runnables from either one run on the UI thread in posting
	 * order, so the progress dialog created by an early post exists before later posts update or
	 * dismiss it.
	 */
	private Handler handlerX = new Handler();
	private Handler handlerY = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because the platform rejects window feature requests
		// once content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_account_management);
		tvmanager = TVManager.newInstance(AccountManagementActivity.this);
		initView();
		
		// Runs after initView, which only registers listeners, so BlUtils is set up before any tap
		// can reach code that uses it.
		BlUtils.init(getApplicationContext());  
		

	}

	/**
	 * Wires the grid, its listeners and the back button, and loads accounts only when a TV is
	 * selected; with no TV the list is left as UserManager.newInstance produced it.
	 */
	private void initView() {
		Log.i("AccountManagement", "initView###Begin");

		headTitle = (TextView) findViewById(R.id.account_management_title);

		adapter = new AccountAdapter();
		manager = UserManager.newInstance(AccountManagementActivity.this);
		if (!tvmanager.isCurrentEmpty()) {
			manager.selectAllUserByTvId(tvmanager.getCurrentTv().getId());
			// The title takes the TV name from MainActivity.contentFrag rather than from
			// tvmanager, so that fragment and its tv must be set whenever a TV is selected.
			headTitle.setText(MainActivity.contentFrag.tv.getName() + " "
					+ this.getResources().getString(R.string.account_management));
			Log.i("AccountManagement", "Current TV is select");
		} else {
			Log.i("AccountManagement", "TV not select!!");
		}

		back = (ImageView) findViewById(R.id.back);
		gridView = (GridView) findViewById(R.id.gridView);
		gridView.setAdapter(adapter);

		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// A long press sets this flag before it shows the edit dialog, and the tap that
				// can follow the long press is dropped here until the dialog clears the flag.
				if (BlUtils.getLongMenuFlag() == true) {
					Log.i("AccountManagement", "###onItemClick###return");
					return;
				}

				// Positions 0 to 2 are the fixed action cells drawn by getView; every higher
				// position indexes an account in UserManager's list.
				if (position == 0) {
					Intent intent = new Intent();
					intent.setClass(AccountManagementActivity.this, NewAccountActivity.class);
					// Request code 0 is shared with the edit button, and onActivityResult reloads
					// the list when the result code is 1.
					startActivityForResult(intent, 0);
					overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
				} else if (position == 1) {
					if (!tvmanager.isCurrentEmpty()) {
						Log.i("AccountManager", "Sync Account click");

						// The whole sync runs on a worker thread because scanning, connecting and
						// the account exchange all block; the thread never touches views directly
						// and posts every UI change to the main thread.
						new Thread(new Runnable() {
							@Override
							public void run() {

								CurLineStatus = BlUtils.isBTConnected;  
								
								handlerY.post(new Runnable() {
									@Override
									public void run() {
										// The TV's BLE flag only chooses the progress message; the
										// dialog title is the same for both kinds of link.
										if (MainActivity.contentFrag.tv.getIsBLE() == 1) {
											BlUtils.ringProgressDialog = ProgressDialog.show(
													AccountManagementActivity.this,
													AccountManagementActivity.this.getResources().getString(R.string.account_syncing),
													AccountManagementActivity.this.getResources()
													.getString(R.string.ble_conntecting),
													true);
										} else {
											BlUtils.ringProgressDialog = ProgressDialog.show(
													AccountManagementActivity.this,
													AccountManagementActivity.this.getResources().getString(R.string.account_syncing),
													AccountManagementActivity.this.getResources()
													.getString(R.string.remote_conntecting),
													true);
										}
										// Not cancelable, so the dialog stays up until the dismiss
										// posted at the end of the worker.
										BlUtils.ringProgressDialog.setCancelable(false);
									}
								});

								// Turn on BT - Begin //
								if (BlUtils.btAdapt.getState() == BluetoothAdapter.STATE_OFF) {
									// enable() only starts turning the adapter on, and the code
									// goes on to scan or connect without waiting for the adapter
									// to be ready.
									BlUtils.btAdapt.enable();
								}
								// Turn on BT - End //

								if ((BlUtils.isBTConnected == true) || (BlUtils.mLeConnected == true)) {
									// Any link already open is closed first, so the job always
									// starts from a fresh connection, and the UI is marked offline
									// to match.
									BlUtils.btToyThread.cancel();		
									
									handlerX.post(new Runnable() {
										@Override
										public void run() {
											ContentFragment.offLine(AccountManagementActivity.this);
										}
									});

								}

								if (MainActivity.contentFrag.tv.getIsBLE() == 1) {
									Log.i("AccountManagement", "BLE Path");
									// Searches for the TV's BLE name for up to 5000 ms; a return
									// of 0 means the device was found, and any other value leads
									// to the search-failed branch.
									int iret = BlUtils.scanLeNameWithTimeout(MainActivity.contentFrag.tv.getLeName(), 5000);
									if (iret == 0) {
										Log.i("AccountManagement", "找到BLE[" + MainActivity.contentFrag.tv.getLeName() + "]");
										// Connects to the device the scan found, with another 5000
										// ms limit, again treating 0 as success.
										iret = BlUtils
												.ConnectLeBYbtDevWithTimeout(AccountManagementActivity.this, 5000);
										if (iret == 0) {
											handlerX.post(new Runnable() {
												@Override
												public void run() {
													BlUtils.ringProgressDialog.setMessage(
															AccountManagementActivity.this.getResources().getString(R.string.ble_connect_success));
												}
											});
											// Binds the connection to a worker for the TV's
											// category, starts it and arms a 30000 ms timeout
											// monitor; the sync step below talks to the TV through
											// this btToyThread.
											BlUtils.ThreadBindSock(MainActivity.contentFrag.tv.getCategory());
											BlUtils.btToyThread.start();
											BlUtils.EnableTimeoutMonitor(AccountManagementActivity.this, 30000);
											Log.i("AccountManagement", "連接成功...");
											handlerX.post(new Runnable() {
												@Override
												public void run() {
													ContentFragment.onLine(AccountManagementActivity.this);
													Toast.makeText(AccountManagementActivity.this,
															AccountManagementActivity.this.getResources()
																	.getString(R.string.ble_connect_success),
															Toast.LENGTH_SHORT)
															.show();
												}
											});

											// Makes one authentication attempt with the account
											// index and password stored on the TV. On failure the
											// link is cancelled and the UI marked offline, and the
											// sync step then depends only on the shared connected
											// flags.
											iret = BlUtils.btToyThread.transfer.Authentication(
													MainActivity.contentFrag.tv.getAccountIdx(),
													MainActivity.contentFrag.tv.getAccountPassWD());
											if (iret != 0) {
												Log.e("AccountManagement", "認證失敗並斷線");
												BlUtils.btToyThread.cancel();
												handlerX.post(new Runnable() {
													@Override
													public void run() {
														ContentFragment.offLine(AccountManagementActivity.this);
														Toast.makeText(AccountManagementActivity.this,
																AccountManagementActivity.this.getResources().getString(R.string.authentication_failed),
																Toast.LENGTH_SHORT).show();
													}
												});
											}

										} else {
											// On connect failure the UI is marked offline; this
											// branch sets no connected flag, so the sync and
											// cleanup steps run only if one was already set.
											handlerX.post(new Runnable() {
												@Override
												public void run() {
													ContentFragment.offLine(AccountManagementActivity.this);
													Toast.makeText(AccountManagementActivity.this,
															AccountManagementActivity.this.getResources().getString(R.string.ble_connect_failed),
															Toast.LENGTH_SHORT).show();
												}
											});
											Log.e("AccountManagement", "BLE裝置連接失敗...");
										}
									} else {
										Log.e("AccountManagement", "找不到BLE[" + MainActivity.contentFrag.tv.getLeName() + "]");
										// No device with that name was found within the timeout,
										// so the user gets the search-failed toast and no link is
										// opened.
										handlerX.post(new Runnable() {
											@Override
											public void run() {
												ContentFragment.offLine(AccountManagementActivity.this);
												Toast.makeText(AccountManagementActivity.this,
														AccountManagementActivity.this.getResources().getString(R.string.ble_search_failed),
														Toast.LENGTH_SHORT).show();
											}
										});
										Log.e("AccountManagement", "找不到BLE裝置...");
									}
								} else {
									Log.i("AccountManagement", "EDR Path");
									// On the classic path the stored MAC is upper-cased first,
									// because getRemoteDevice accepts only upper-case hex
									// addresses.
									BlUtils.btDev = BlUtils.btAdapt.getRemoteDevice(tvmanager.getCurrentTv().getMacAdr().toUpperCase());

									try {

										// Bonded devices try a secure SPP socket and then an
										// insecure one. Unbonded devices try a channel-1 socket
										// and then a pairing prompt, and any failure that escapes
										// ends in the outer IOException handler.
										if (BlUtils.btDev.getBondState() == BluetoothDevice.BOND_BONDED) {

											Log.i("AccountManagement", "開始連接...");

											// The secure SPP connect is tried first; if it throws
											// IOException, the fallback below runs instead of the
											// job ending.
											try {
												BlUtils.btSocket = BlUtils.btDev
														.createRfcommSocketToServiceRecord(BlUtils.SPP_UUID);
												BlUtils.btSocket.connect();
											} catch (IOException e) {
												
												e.printStackTrace();
												Log.e("AccountManager", "連線失敗1-1");
												
												// Fall back to an insecure RFCOMM socket on channel 1
												try {
													
													// On device models whose name starts with this
													// prefix the fallback is skipped, and the failure
													// goes straight to the outer handler.
													if(Build.MODEL.startsWith("InFocus")){ 
														Log.e("AccountManager", "連線失敗1-2");
														throw new IOException("連接失敗1-2...");												
													}
													
													// Looks up the one-int method on the device's
													// runtime class by reflection; each reflection error
													// is turned into an IOException so the outer catch
													// treats every failure the same way.
													Class<?> clazz = BlUtils.btDev.getClass();
												    Class<?>[] paramTypes = new Class<?>[] {Integer.TYPE};
													Method m = clazz.getMethod("createInsecureRfcommSocket", paramTypes);													
													Object[] params        = new Object[] {Integer.valueOf(1)};												  
													BlUtils.btSocket = (BluetoothSocket) m.invoke(BlUtils.btDev, params);
													BlUtils.btSocket.connect();
													
													} catch (NoSuchMethodException e1) {
													e1.printStackTrace();
													Log.e("AccountManager", "連線失敗1-3");
													throw new IOException("連接失敗1-3...");
												} catch (IllegalArgumentException e2) {
													e2.printStackTrace();
													Log.e("AccountManager", "連線失敗1-4");
													throw new IOException("連接失敗1-4...");												
												} catch (IllegalAccessException e3) {
													e3.printStackTrace();
													Log.e("AccountManager", "連線失敗1-5");
													throw new IOException("連接失敗1-5...");												
												} catch (InvocationTargetException e4) {
													e4.printStackTrace();
													Log.e("AccountManager", "連線失敗1-6");
													throw new IOException("連接失敗1-6...");												
												}												
												
											}

										} else {

											// This outer try turns any failure of the channel-1
											// attempt into the pairing prompt followed by a secure
											// retry.
											try {
												
												try {

													// The same model check as above; here the thrown
													// IOException is caught by the enclosing try and
													// leads to the pairing prompt.
													if(Build.MODEL.startsWith("InFocus")){ 
														Log.e("AccountManager", "連線失敗2-1");
														throw new IOException("連接失敗2-1...");												
													}
													
													// An unbonded device first gets a socket on RFCOMM
													// channel 1 created by reflection. Any failure,
													// including reflection errors turned into
													// IOException, falls to the catch below.
													Class<?> clazz = BlUtils.btDev.getClass();
											        Class<?>[] paramTypes = new Class<?>[] {Integer.TYPE};
											        Method m = clazz.getMethod("createRfcommSocket", paramTypes);
											        Object[] params = new Object[] {Integer.valueOf(1)};
											        BlUtils.btSocket = (BluetoothSocket) m.invoke(BlUtils.btDev, params);
											        BlUtils.btSocket.connect();
													
												} catch (NoSuchMethodException e1) {
													e1.printStackTrace();
													Log.e("AccountManager", "連線失敗2-2");
													throw new IOException("連接失敗2-2...");
												} catch (IllegalArgumentException e2) {
													e2.printStackTrace();
													Log.e("AccountManager", "連線失敗2-3");
													throw new IOException("連接失敗2-3...");												
												} catch (IllegalAccessException e3) {
													e3.printStackTrace();
													Log.e("AccountManager", "連線失敗2-4");
													throw new IOException("連接失敗2-4...");												
												} catch (InvocationTargetException e4) {
													e4.printStackTrace();
													Log.e("AccountManager", "連線失敗2-5");
													throw new IOException("連接失敗2-5...");												
												}												
												
											} catch (IOException e) {
												e.printStackTrace();

												// Shows the pairing-lost dialog with
												// BlUtils.PinCode, then retries with a secure SPP
												// socket; an IOException from this retry is not
												// caught here and reaches the outer handler.
												BlUtils.WaitConfirmMsgDialog(AccountManagementActivity.this,AccountManagementActivity.this.getResources().getString(R.string.pair_loss),AccountManagementActivity.this.getResources().getString(R.string.pair_input_prompt1) + "\n" + BlUtils.PinCode);
												BlUtils.btSocket = BlUtils.btDev
														.createRfcommSocketToServiceRecord(BlUtils.SPP_UUID);
												BlUtils.btSocket.connect();

												try {
													// Waits one second after the retry connects, before
													// the link is bound and used.
													Thread.sleep(1000);
												} catch (InterruptedException e2) {
													e2.printStackTrace();
												}
											}
										}

										// Reached only when one of the connects above returned
										// without throwing.
										handlerY.post(new Runnable() {
											@Override
											public void run() {
												BlUtils.ringProgressDialog.setMessage(
														AccountManagementActivity.this.getResources().getString(R.string.remote_connect_success));
											}
										});

										// The classic path sets the connected flag itself, and the
										// sync and cleanup checks below read that flag.
										BlUtils.isBTConnected = true;
										BlUtils.ThreadBindSock(tvmanager.getCurrentTv().getCategory());
										BlUtils.btToyThread.start();
										BlUtils.EnableTimeoutMonitor(AccountManagementActivity.this, 30000);
										Log.i("AccountManagement", "連接成功...");

									} catch (IOException e) {
										Log.e("AccountManagement", "連接失敗...");

										// Only a toast is shown here; the sync step below still
										// runs if a shared connected flag happens to be set
										// already.
										handlerY.post(new Runnable() {
											@Override
											public void run() {
												ToastUtils.makeText(AccountManagementActivity.this.getResources().getString(R.string.remote_connect_failed), getApplicationContext());
											}
										});

										e.printStackTrace();
									}

								}

								if ((BlUtils.isBTConnected == true) || (BlUtils.mLeConnected == true)) {
									try {
										// SyncAccount runs over the bound worker. On success the
										// list is reloaded by TV id and the grid refreshed on the
										// main thread; any exception shows the failure toast
										// instead and leaves the list as it was.
										BlUtils.btToyThread.SyncAccount(getApplication());
										handlerY.post(new Runnable() {
											@Override
											public void run() {
												manager.selectAllUserByTvId(
														tvmanager.getCurrentTv().getId());
												adapter.notifyDataSetChanged();
												ToastUtils.makeText(
														AccountManagementActivity.this.getResources().getString(R.string.sync_account_success),
														getApplicationContext());
												Log.i("AccountManagement", "同步成功");
											}
										});
									} catch (Exception e) {
										e.printStackTrace();
										Log.e("AccountManagement", e.toString());
										handlerY.post(new Runnable() {
											@Override
											public void run() {
												ToastUtils.makeText(
														AccountManagementActivity.this.getResources().getString(R.string.sync_account_failed),
														getApplicationContext());
												Log.i("AccountManagement", "同步失敗");
											}
										});
									}

								}

								// The link is closed after the job whether or not the sync
								// succeeded, and the UI is marked offline again.
								if ((BlUtils.isBTConnected == true) || (BlUtils.mLeConnected == true)) {
									BlUtils.btToyThread.cancel();									

									handlerX.post(new Runnable() {
										@Override
										public void run() {
											ContentFragment.offLine(AccountManagementActivity.this);
										}
									});

								}

								// Posted last, so it runs after every earlier post from this
								// thread and closes the dialog in every outcome.
								handlerY.post(new Runnable() {
									@Override
									public void run() {
										BlUtils.ringProgressDialog.dismiss();
									}
								});

							}

						}).start();

						} else {
							// Without a selected TV there is nothing to sync, so only a toast is
							// shown.
							Toast.makeText(AccountManagementActivity.this, 
									         AccountManagementActivity.this.getResources().getString(R.string.no_select_item),
									          Toast.LENGTH_SHORT).show();
						}

				} else if (position == 2) {
					// 分享給他人二維碼
					if (!tvmanager.isCurrentEmpty()) {
						Intent intent = new Intent();
						intent.setClass(AccountManagementActivity.this, ShareQuickCodeActivity.class);
						// Position 2 shares the TV itself by passing its stored share serial to
						// the QR screen.
						intent.putExtra("serialNum", tvmanager.getCurrentTv().getShareSN());
						startActivity(intent);
						overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
					} else {
						Toast.makeText(AccountManagementActivity.this, 
							          AccountManagementActivity.this.getResources().getString(R.string.no_select_item), 
							          Toast.LENGTH_SHORT).show();
					}
				} else {

					// Share code for this account: type prefix + account index + password bytes
					int AccountIdx = manager.getUserList().get(position).getAccountIdx();
					// Account cells build a share code from the first 20 characters of the TV
					// type, then the account index as at least four hex digits, then the 16
					// password bytes as two hex digits each. For index 5 and bytes 0x01, 0xFF and
					// so on, the tail reads 000501ff..., giving 56 characters when the index fits
					// in four digits.
					Log.i("AccountIdx", AccountIdx+"");
					
					// The password array must hold at least 16 bytes and the type at least 20
					// characters, or the formatting below throws.
					byte[] AccountPassWD = manager.getUserList().get(position).getAccountPassWD();

					// Stays empty when the TV type is empty, and in that case an empty serial is
					// passed to the QR screen.
					String ShareSN = "";
				    if(!"".equals(tvmanager.getCurrentTv().getType())) {
					   ShareSN = tvmanager.getCurrentTv().getType().substring(0,20)+String.format("%04x"+"%02x%02x%02x%02x"+"%02x%02x%02x%02x"+"%02x%02x%02x%02x"+"%02x%02x%02x%02x", AccountIdx,AccountPassWD[0],AccountPassWD[1],AccountPassWD[2],AccountPassWD[3],AccountPassWD[4],AccountPassWD[5],AccountPassWD[6],AccountPassWD[7],AccountPassWD[8],AccountPassWD[9],AccountPassWD[10],AccountPassWD[11],AccountPassWD[12],AccountPassWD[13],AccountPassWD[14],AccountPassWD[15]);
				    }

				    // Opens the QR screen with the account's code; without a selected TV only a
				    // toast is shown.
				    if (!tvmanager.isCurrentEmpty()) {
				    	Intent intent = new Intent();
						intent.setClass(AccountManagementActivity.this, ShareQuickCodeActivity.class);
						intent.putExtra("serialNum", ShareSN);
						startActivity(intent);
						overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
				    } else {
						Toast.makeText(AccountManagementActivity.this, 
								      AccountManagementActivity.this.getResources().getString(R.string.no_select_item),
								      Toast.LENGTH_SHORT).show();
				    }
				}
			}
		});

		// Only account cells open the edit dialog, and the flag is set first so that onItemClick
		// ignores the click that may follow.
		gridView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				if (position != 0 && position != 1 && position != 2) {
					// 出現長按彈窗
					BlUtils.setLongMenuFlag();
					showEditDialog(manager.getUserList().get(position));
				}

				// Returning false leaves the long press unconsumed, so the grid may still report a
				// click when the finger lifts; the flag set above is what stops that click.
				return false;
			}
		});

		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the screen with the reverse of the slide animation used when opening
				// child screens.
				AccountManagementActivity.this.finish();
				overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
			}
		});

		Log.i("AccountManagement", "initView###End");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("AccountManagement", "resquestCode=" + requestCode);
		Log.i("AccountManagement", "resultCode=" + resultCode);
		// Only request code 0 with result code 1 reloads; any other result leaves the list and the
		// grid unchanged.
		if (requestCode == 0 && resultCode == 1) {
			if (!tvmanager.isCurrentEmpty()) {
				manager.selectAllUserByTvId(tvmanager.getCurrentTv().getId());
				Log.i("AccountManagement", "Current TV is select");
			} else {
				Log.i("AccountManagement", "TV not select!!");
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Renders UserManager's list directly, so position i shows item i and positions 0 to 2 are
	 * drawn as fixed action tiles. Those tiles therefore appear only when the list holds at least
	 * three items.
	 */
	class AccountAdapter extends BaseAdapter {

		/**
		 * Taken from the enclosing activity's system services when initView creates the adapter.
		 */
		private LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public AccountAdapter() {
		}

		@Override
		public int getCount() {
			// The count is the full list size, tiles included, so it changes only after
			// selectAllUserByTvId refills the list.
			int iret = manager.getUserList().size();
		    Log.i("AccountManagement###AccountAdapter", "getCount="+iret); 
		    return iret;
		}

		@Override
		public Object getItem(int position) {
			return manager.getUserList().get(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are just grid positions; nothing maps them back to account records.
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;

			// A new cell is inflated and tagged with its holder only once; recycled cells get the
			// same holder back from the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.account_management_gridview_item, null);
				holder = new ViewHolder();
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.text = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Fetched for every position, the fixed tiles included, although only account cells
			// read it.
			User user = manager.getUserList().get(position);

			// Each branch sets both the background and the image, so a recycled cell never keeps
			// the look of the tile it showed before.
			if (position == 0) {
				holder.img.setBackgroundColor(Color.BLACK);
				holder.img.setImageResource(R.drawable.add_tv_control);
				holder.text.setText(AccountManagementActivity.this.getResources().getString(R.string.new_account));
				convertView.setTag(holder);
			} else if (position == 1) {
				holder.img.setBackgroundColor(Color.TRANSPARENT);
				holder.img.setImageResource(R.drawable.sync_account_control);
				holder.text.setText(AccountManagementActivity.this.getResources().getString(R.string.sync_acount));
				convertView.setTag(holder);
			} else if (position == 2) {
				holder.img.setBackgroundColor(Color.TRANSPARENT);
				holder.img.setImageResource(R.drawable.administrator);
				holder.text.setText(AccountManagementActivity.this.getResources().getString(R.string.manage_share));
				convertView.setTag(holder);
			} else {
				// The img field holds either a drawable resource id as decimal text or a file
				// name, and -1 marks that it did not parse as a number.
				int imgId = -1;
				try {
					// Any parse failure, including a null img, leaves imgId at -1 and falls
					// through to the file lookup.
					imgId = Integer.parseInt(user.getImg());
				} catch (Exception e) {
				}
				if (imgId != -1) {
					holder.img.setBackgroundResource(imgId);
				} else {
					// The file is looked up under Constants.IMG_PATH, and a gray background is
					// used when it cannot be decoded.
					Drawable d = Drawable.createFromPath(Constants.IMG_PATH + user.getImg());
					if (d != null) {
						holder.img.setBackgroundDrawable(d);
					} else {
						holder.img.setBackgroundColor(Color.GRAY);
					}
				}
				// Clears the foreground icon that a recycled tile may still carry, so only the
				// avatar background shows.
				holder.img.setImageDrawable(null);
				holder.text.setText(user.getName());
			}

			return convertView;
		}

	}

	/**
	 * Caches the two views of one cell, so getView does not search the layout on every bind.
	 */
	static class ViewHolder {
		ImageView img;
		TextView text;
	}

	/**
	 * Every way out of this dialog (cancel, edit, delete or the cancel button) clears the
	 * long-menu flag, so normal taps work again.
	 */
	private void showEditDialog(final User user) {
		final AccountEditDialog dialog = new AccountEditDialog(AccountManagementActivity.this, R.style.MyDialog);

		// Covers closing by the back key or by touching outside, where none of the buttons run.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				BlUtils.clrLongMenuFlag();
			}
		});

		dialog.setEditButton(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), NewAccountActivity.class);
				intent.putExtra("user", user);
				// Uses the same request code as the new-account tile, so an edited account is
				// reloaded through the same onActivityResult branch.
				startActivityForResult(intent, 0);
				overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
				dialog.dismiss();
				BlUtils.clrLongMenuFlag();
			}
		}).setDeleteButton(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// A new confirm dialog replaces the field on every delete, and its buttons dismiss
				// whichever dialog the field holds when they run.
				confirmDialog = new CommonDialog(AccountManagementActivity.this, R.style.MyDialog);
				confirmDialog.setContentView(R.layout.common_dialog);
				confirmDialog.setCancelable(true);
				confirmDialog.setMessage(AccountManagementActivity.this.getResources().getString(R.string.quest_del));
				confirmDialog
						.setPositiveButton(AccountManagementActivity.this.getResources().getString(R.string.delete), new OnClickListener() {
							@Override
							public void onClick(View v) {
								Log.i("Dialog", "Confirm Click");

								// An empty MAC means there is no Bluetooth link to update, so the
								// account is removed from local storage only.
								String tvMac = tvmanager.getCurrentTv().getMacAdr();

								if ("".equals(tvMac)) {

									Log.i("AccountManagement", "此裝置沒mac");

									// Posted so the delete and refresh run after this click
									// handler returns, by which time the confirm dialog has
									// already been dismissed below.
									handlerX.post(new Runnable() {
										@Override
										public void run() {
											manager.delete(user);
											manager.selectAllUserByTvId(tvmanager.getCurrentTv().getId());
											adapter.notifyDataSetChanged();
											ToastUtils.makeText(AccountManagementActivity.this.getResources().getString(R.string.del_account_success), AccountManagementActivity.this.getApplicationContext());
											Log.i("AccountManagement", "刪除成功");
										}
									});
									confirmDialog.dismiss();

								} else {

									// Follows the same connection sequence as the sync job, but
									// the operation is RemoveAccount, and the local row is deleted
									// only after it succeeds.
									new Thread(new Runnable() {
										@Override
										public void run() {

											CurLineStatus = BlUtils.isBTConnected;  											
											
											handlerY.post(new Runnable() {
												@Override
												public void run() {
													if (MainActivity.contentFrag.tv.getIsBLE() == 1) {

														BlUtils.ringProgressDialog = ProgressDialog.show(
																AccountManagementActivity.this,
																AccountManagementActivity.this.getResources().getString(R.string.account_deling),
																AccountManagementActivity.this.getResources()
																		.getString(R.string.ble_conntecting),
																true);
														
													
													} else {
														BlUtils.ringProgressDialog = ProgressDialog.show(
																AccountManagementActivity.this,
																AccountManagementActivity.this.getResources().getString(R.string.account_deling),
																AccountManagementActivity.this.getResources()
																		.getString(R.string.remote_conntecting),
																true);
													}
													BlUtils.ringProgressDialog.setCancelable(false);
												}
											});

											// Turn on BT - Begin //
											if (BlUtils.btAdapt.getState() == BluetoothAdapter.STATE_OFF) {
												BlUtils.btAdapt.enable();
											}
											// Turn on BT - End //

											if ((BlUtils.isBTConnected == true) || (BlUtils.mLeConnected == true)) {
												// Closes any current link first and marks the UI
												// offline, as the sync job does.
												BlUtils.btToyThread.cancel();
												
												handlerX.post(new Runnable() {
													@Override
													public void run() {
														ContentFragment.offLine(AccountManagementActivity.this);
													}
												});

											}

											if (MainActivity.contentFrag.tv.getIsBLE() == 1) {

												Log.i("AccountManagement", "BLE Path");
												// Uses the same 5000 ms scan and connect limits as
												// the sync job, with 0 meaning success.
												int iret = BlUtils.scanLeNameWithTimeout(MainActivity.contentFrag.tv.getLeName(), 5000);
												if (iret == 0) {
													Log.i("AccountManagement", "找到BLE[" + MainActivity.contentFrag.tv.getLeName() + "]");
													iret = BlUtils.ConnectLeBYbtDevWithTimeout(AccountManagementActivity.this,
															5000);
													if (iret == 0) {
														handlerX.post(new Runnable() {
															@Override
															public void run() {
																BlUtils.ringProgressDialog.setMessage(
																		AccountManagementActivity.this.getResources().getString(R.string.ble_connect_success));
															}
														});
														BlUtils.ThreadBindSock(MainActivity.contentFrag.tv.getCategory());
														BlUtils.btToyThread.start();
														BlUtils.EnableTimeoutMonitor(AccountManagementActivity.this,
																30000);
														Log.i("NewAccount", "連接成功...");
														handlerX.post(new Runnable() {
															@Override
															public void run() {
																ContentFragment.onLine(AccountManagementActivity.this);
																Toast.makeText(AccountManagementActivity.this,
																		AccountManagementActivity.this.getResources()
																				.getString(R.string.ble_connect_success),
																		Toast.LENGTH_SHORT).show();
															}
														});

														// Up to five authentication attempts
														iret = BlUtils.btToyThread.transfer.Authentication(
																MainActivity.contentFrag.tv.getAccountIdx(),
																MainActivity.contentFrag.tv.getAccountPassWD());
														// Each retry runs only while the previous attempt
														// returned non-zero, so there are at most five
														// attempts; after the fifth failure the link is
														// cancelled and the UI marked offline.
														if (iret != 0) {
															iret = BlUtils.btToyThread.transfer.Authentication(
																	MainActivity.contentFrag.tv.getAccountIdx(),
																	MainActivity.contentFrag.tv.getAccountPassWD());
														}
														if (iret != 0) {
															iret = BlUtils.btToyThread.transfer.Authentication(
																	MainActivity.contentFrag.tv.getAccountIdx(),
																	MainActivity.contentFrag.tv.getAccountPassWD());
														}
														if (iret != 0) {
															iret = BlUtils.btToyThread.transfer.Authentication(
																	MainActivity.contentFrag.tv.getAccountIdx(),
																	MainActivity.contentFrag.tv.getAccountPassWD());
														}
														if (iret != 0) {
															iret = BlUtils.btToyThread.transfer.Authentication(
																	MainActivity.contentFrag.tv.getAccountIdx(),
																	MainActivity.contentFrag.tv.getAccountPassWD());
														}
														if (iret != 0) {
															Log.e("NewAccount", "認證失敗並斷線");
															BlUtils.btToyThread.cancel();
															handlerX.post(new Runnable() {
																@Override
																public void run() {
																	ContentFragment.offLine(AccountManagementActivity.this);
																	Toast.makeText(AccountManagementActivity.this,
																			AccountManagementActivity.this.getResources().getString(R.string.authentication_failed),
																			Toast.LENGTH_SHORT).show();
																}
															});
														}

													} else {
														handlerX.post(new Runnable() {
															@Override
															public void run() {
																ContentFragment.offLine(AccountManagementActivity.this);
																Toast.makeText(AccountManagementActivity.this,
																		AccountManagementActivity.this.getResources().getString(R.string.ble_connect_failed),
																		Toast.LENGTH_SHORT).show();
															}
														});
														Log.e("AccountManagement", "BLE裝置連接失敗...");
													}
												} else {
													Log.e("NewAccount", "找不到BLE[" + MainActivity.contentFrag.tv.getLeName() + "]");
													handlerX.post(new Runnable() {
														@Override
														public void run() {
															ContentFragment.offLine(AccountManagementActivity.this);
															Toast.makeText(AccountManagementActivity.this,
																	AccountManagementActivity.this.getResources().getString(R.string.ble_search_failed),
																	Toast.LENGTH_SHORT).show();
														}
													});
													Log.e("AccountManagement", "找不到BLE裝置...");
												}
											} else {
												Log.i("AccountManagement", "EDR Path");
												// Upper-cases the MAC for getRemoteDevice, as on the
												// sync path.
												BlUtils.btDev = BlUtils.btAdapt
														.getRemoteDevice(tvmanager.getCurrentTv().getMacAdr().toUpperCase());

												try {

													// Makes the same bonded and unbonded connect
													// attempts as the sync job, with the same model
													// check and reflective channel-1 sockets.
													if (BlUtils.btDev.getBondState() == BluetoothDevice.BOND_BONDED) {

														Log.i("AccountManagement", "開始連接...");

														try {
															BlUtils.btSocket = BlUtils.btDev
																	.createRfcommSocketToServiceRecord(BlUtils.SPP_UUID);
															BlUtils.btSocket.connect();
														} catch (IOException e) {														

															e.printStackTrace();
															Log.e("AccountManagement", "連線失敗1-1");
															
															// Fall back to an insecure RFCOMM socket on channel 1
															try {
																
																if(Build.MODEL.startsWith("InFocus")){ 
																	Log.e("AccountManagement", "連線失敗1-2");
																	throw new IOException("連接失敗1-2...");												
																}
																
																Class<?> clazz = BlUtils.btDev.getClass();
															    Class<?>[] paramTypes = new Class<?>[] {Integer.TYPE};
																Method m = clazz.getMethod("createInsecureRfcommSocket", paramTypes);													
																Object[] params        = new Object[] {Integer.valueOf(1)};												  
																BlUtils.btSocket = (BluetoothSocket) m.invoke(BlUtils.btDev, params);
																BlUtils.btSocket.connect();
																
															} catch (NoSuchMethodException e1) {
																e1.printStackTrace();
																Log.e("AccountManagement", "連線失敗1-3");
																throw new IOException("連接失敗1-3...");
															} catch (IllegalArgumentException e2) {
																e2.printStackTrace();
																Log.e("AccountManagement", "連線失敗1-4");
																throw new IOException("連接失敗1-4...");												
															} catch (IllegalAccessException e3) {
																e3.printStackTrace();
																Log.e("AccountManagement", "連線失敗1-5");
																throw new IOException("連接失敗1-5...");												
															} catch (InvocationTargetException e4) {
																e4.printStackTrace();
																Log.e("AccountManagement", "連線失敗1-6");
																throw new IOException("連接失敗1-6...");												
															}												
														}

													} else {

														try {														
															
															try {

																if(Build.MODEL.startsWith("InFocus")){ 
																	Log.e("AccountManagement", "連線失敗2-1");
																	throw new IOException("連接失敗2-1...");												
																}																	
															
																Class<?> clazz = BlUtils.btDev.getClass();
														        Class<?>[] paramTypes = new Class<?>[] {Integer.TYPE};
														        Method m = clazz.getMethod("createRfcommSocket", paramTypes);
														        Object[] params = new Object[] {Integer.valueOf(1)};
														        BlUtils.btSocket = (BluetoothSocket) m.invoke(BlUtils.btDev, params);
														        BlUtils.btSocket.connect();
																
															} catch (NoSuchMethodException e1) {
																e1.printStackTrace();
																Log.e("AccountManagement", "連線失敗2-2");
																throw new IOException("連接失敗2-2...");
															} catch (IllegalArgumentException e2) {
																e2.printStackTrace();
																Log.e("AccountManagement", "連線失敗2-3");
																throw new IOException("連接失敗2-3...");												
															} catch (IllegalAccessException e3) {
																e3.printStackTrace();
																Log.e("AccountManagement", "連線失敗2-4");
																throw new IOException("連接失敗2-4...");												
															} catch (InvocationTargetException e4) {
																e4.printStackTrace();
																Log.e("AccountManagement", "連線失敗2-5");
																throw new IOException("連接失敗2-5...");												
															}												
															
															} catch (IOException e) {
																e.printStackTrace();

																// Unlike the sync job, this prompt shows the PIN
																// stored on the current TV record.
																BlUtils.WaitConfirmMsgDialog(AccountManagementActivity.this,AccountManagementActivity.this.getResources().getString(R.string.pair_loss),AccountManagementActivity.this.getResources().getString(R.string.pair_input_prompt1) + "\n" + tvmanager.getCurrentTv().getPin());
																BlUtils.btSocket = BlUtils.btDev
																		.createRfcommSocketToServiceRecord(BlUtils.SPP_UUID);
																BlUtils.btSocket.connect();

																try {
																	Thread.sleep(1000);
																} catch (InterruptedException e2) {
																	e2.printStackTrace();
																}

															}
														}

														handlerY.post(new Runnable() {
															@Override
															public void run() {
																BlUtils.ringProgressDialog.setMessage(
																		AccountManagementActivity.this.getResources().getString(R.string.remote_connect_success));
															}
														});

														// Set here so that the RemoveAccount step below runs
														// for the classic link.
														BlUtils.isBTConnected = true;
														BlUtils.ThreadBindSock(tvmanager.getCurrentTv().getCategory());
														BlUtils.btToyThread.start();
														BlUtils.EnableTimeoutMonitor(AccountManagementActivity.this, 30000);
														Log.i("AccountManagement", "連接成功...");

													} catch (IOException e) {
														Log.e("AccountManagement", "連接失敗...");

														handlerY.post(new Runnable() {
															@Override
															public void run() {
																ToastUtils.makeText(AccountManagementActivity.this.getResources().getString(R.string.remote_connect_failed), getApplicationContext());
															}
														});

														e.printStackTrace();
													}

												}

												if ((BlUtils.isBTConnected == true) || (BlUtils.mLeConnected == true)) {
													try {
														// RemoveAccount sends the account's index and
														// password over the bound worker. Only if it returns
														// without throwing is the account deleted locally
														// and the grid reloaded; otherwise the failure toast
														// is shown and the local row stays.
														BlUtils.btToyThread.RemoveAccount(user.getAccountIdx(), user.getAccountPassWD(), getApplication());
														handlerY.post(new Runnable() {
															@Override
															public void run() {
																manager.delete(user);
																manager.selectAllUserByTvId(
																		tvmanager.getCurrentTv().getId());
																adapter.notifyDataSetChanged();
																ToastUtils.makeText(
																		AccountManagementActivity.this.getResources().getString(R.string.del_account_success),
																		getApplicationContext());
																Log.i("AccountManagement", "刪除成功");
															}
														});
													} catch (Exception e) {
														e.printStackTrace();
														Log.e("AccountManagement", e.toString());
														handlerY.post(new Runnable() {
															@Override
															public void run() {
																ToastUtils.makeText(
																		AccountManagementActivity.this.getResources().getString(R.string.del_account_failed),
																		getApplicationContext());
																Log.i("AccountManagement", "刪除失敗");
															}
														});
													}

												}
												// The link is closed after the attempt either way,
												// and the UI is marked offline.
												if ((BlUtils.isBTConnected == true) || (BlUtils.mLeConnected == true)) {
													BlUtils.btToyThread.cancel();													
													
													handlerX.post(new Runnable() {
														@Override
														public void run() {
															ContentFragment.offLine(AccountManagementActivity.this);
														}
													});

												}

												// Posted last, so it closes the progress dialog
												// after every other update from this thread.
												handlerY.post(new Runnable() {
													@Override
													public void run() {
														BlUtils.ringProgressDialog.dismiss();
													}
												});

											}
									}).start();

									// Dismissed right after the worker starts; from then on the
									// worker reports through its own progress dialog and toasts.
									confirmDialog.dismiss();
								}
							}
						}).setNegativeButton(AccountManagementActivity.this.getResources().getString(R.string.cancel), new OnClickListener() {
							@Override
							public void onClick(View v) {
								Log.e("Dialog", "Cancel Click");
								confirmDialog.dismiss();
							}
						});
				// The edit dialog is closed and the flag cleared before the confirm dialog shows,
				// so cancelling the confirmation leaves the grid responsive.
				dialog.dismiss();
				BlUtils.clrLongMenuFlag();
				confirmDialog.show();
			}
		}).setCancelButton(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// dismiss() does not trigger the OnCancelListener, so the flag must be cleared
				// here explicitly.
				dialog.dismiss();
				BlUtils.clrLongMenuFlag();
			}
		}).show();

	}

}
