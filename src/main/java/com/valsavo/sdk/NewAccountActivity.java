/*
 * Lets the user create or edit an account record for the current device, with a name, an authority
 * level and an avatar chosen from built-in images, the camera or the gallery. When the intent
 * carries a User, the views are filled from it and saving only updates that local record. Saving a
 * new account runs a worker thread that connects over BLE or classic RFCOMM, authenticates, claims
 * a free key slot with a random 16-byte password, stores the User and disconnects. The worker
 * shares BlUtils' static socket, thread, connection flags and progress dialog, while
 * mCurrentPhotoFile carries one photo path through the camera or gallery, crop and result
 * callbacks.
 */
package com.valsavo.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valsavo.sdk.bluetooth.BlUtils;
import com.valsavo.sdk.bluetooth.MemMap;
import com.valsavo.sdk.entity.User;
import com.valsavo.sdk.fragment.ContentFragment;
import com.valsavo.sdk.manager.UserManager;
import com.valsavo.sdk.utils.Constants;
import com.valsavo.sdk.utils.FileUtils;
import com.valsavo.sdk.utils.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Handles clicks for the back, save and avatar views itself; the grid and spinner get their own
 * anonymous listeners in initView.
 */
public class NewAccountActivity extends Activity implements View.OnClickListener{
	private TextView headTitle;
	private ImageView back;
	private ImageView save;
	private EditText name;
	private Spinner authority;
	private ImageView accountImg;
	
	private ArrayAdapter<CharSequence> spinnerAdapter=null;
	/**
	 * Written only by the spinner listener and saved as String.valueOf(sposition), so a stored
	 * authority of "2" means the third spinner entry.
	 */
	private int sposition;//權限
	/**
	 * Null when adding an account; in edit mode it is the record from the intent, and editFlag is
	 * set to match in initData.
	 */
	private User user;
	
	private GridView accountGridView;
	
	private Context myConext;
	
	/**
	 * Created on the UI thread during construction, so every Runnable posted to it from the worker
	 * thread runs on the UI thread.
	 */
	private Handler handler = new Handler();//消息监听对象
	
	/**
	 * Order matters: the grid shows these in sequence, and the listener and adapter treat the last
	 * two entries as gallery and camera, not avatars.
	 */
	private int[] imgIds = new int[]{ 
			R.drawable.photo1, R.drawable.photo2, R.drawable.photo3, R.drawable.photo4,R.drawable.photo5,
			R.drawable.photo6, R.drawable.photo7, R.drawable.photo8, R.drawable.photo9,R.drawable.photo10,
			R.drawable.photo11, R.drawable.photo12, R.drawable.photo13, R.drawable.photo14,R.drawable.photo15,
			R.drawable.photo16, R.drawable.camera, R.drawable.gallery};
	
	private HorizontalScrollView scrollView;
	
	/**
	 * Set before the camera or crop request starts, because the crop result reads it back to load
	 * the image and name the tag.
	 */
	private File mCurrentPhotoFile;
	private boolean editFlag = false;//是否用于编辑
	
	private boolean CurLineStatus;//true: online, false: offline
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_new_account);
		initView();
		initData();
		
		BlUtils.init(getApplicationContext());
		// Kept so the worker thread can show toasts with this activity as their context.
		myConext = this;
	}
	/**
     * 初始化界面控件
     */
	private void initView() {
		headTitle = (TextView) findViewById(R.id.headTitle);
		back = (ImageView)findViewById(R.id.back);
		save = (ImageView) findViewById(R.id.save);
		name = (EditText) findViewById(R.id.name);
		authority = (Spinner) findViewById(R.id.authority);
		accountImg = (ImageView) findViewById(R.id.accountImg);
		accountGridView = (GridView) findViewById(R.id.account_gridView);
		scrollView = (HorizontalScrollView) findViewById(R.id.scrollView);
		back.setOnClickListener(this);
		save.setOnClickListener(this);
		accountImg.setOnClickListener(this);
		
		// The tag, not the background, is what gets saved, so a default is set here in case the
		// user never opens the picker.
		accountImg.setTag(BlUtils.newToOld(imgIds[0]));
		// Gives the grid one 100 dip column per image, so all 18 items sit in a single row inside
		// the horizontal scroll view.
		setGridViewParams(accountGridView, new TypeAdapter(this), 100, imgIds.length);
		
		accountGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				// With 18 images, position 17 opens the gallery, 16 opens the camera, and 0 to 15
				// pick a built-in photo directly.
				if (position == adapterView.getCount() - 1) {//File
					fromGallery();
				} else if (position == adapterView.getCount() - 2) {//Camera
					fromCamera();
				} else {
					accountImg.setBackgroundResource(imgIds[position]);
					// The tag holds the newToOld form of the resource id, which initData turns
					// back with oldToNew when editing.
					accountImg.setTag(BlUtils.newToOld(imgIds[position]));
				}
				// Hides the picker for every choice, including camera and gallery, whose images
				// arrive later through onActivityResult.
				scrollView.setVisibility(View.INVISIBLE);
			}
		});
		
		// Entries come from the ordinaryUser array; their positions are the authority values
		// stored with the User.
		spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.ordinaryUser, android.R.layout.simple_spinner_item);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		authority.setAdapter(spinnerAdapter);
		
		authority.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapter, View view,
					int position, long id) {
				sposition = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
			
		});
	}
	
	
	/**
     * 初始化数据
     */
	private void initData() {
		
		// The caller passes an existing User under "user" to edit it; without that extra the
		// screen adds a new account.
		user = (User) getIntent().getSerializableExtra("user");
		if (user != null) {
			editFlag = true;
			name.setText(user.getName());
			// Expects a numeric authority string as written by save; a non-numeric value would
			// throw NumberFormatException here.
			authority.setSelection(Integer.parseInt(user.getAuthority()));
			accountImg.setTag(user.getImg());
			headTitle.setText(getResources().getString(R.string.edit));
			
			int imgId = -1;
			// A built-in avatar is saved as a number, while a cropped photo is saved as a file
			// name that fails to parse and leaves imgId at -1.
			try {
				imgId = Integer.parseInt(user.getImg());
			} catch (Exception e) {
				e.printStackTrace();
			}
			//从gridview中取
			if (imgId != -1) {
				imgId = BlUtils.oldToNew(imgId);
				accountImg.setBackgroundResource(imgId);
			} else {
				//从相册中取
				Drawable d = Drawable.createFromPath(Constants.IMG_PATH + user.getImg());
				if (d != null) {
					accountImg.setBackgroundDrawable(d);
				} else {
					// Gray shows when the stored photo file cannot be loaded.
					accountImg.setBackgroundColor(Color.GRAY);
				}
			}
		} else {
			editFlag = false;
		}

	}
	
	private void fromGallery() {
		// Any openable image can be picked; the result comes back with request code 4 and goes to
		// cropping.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.choose_picture)), 4);
	}
	
	
	private void fromCamera() {
		// The directory must exist before the camera app writes into it.
		FileUtils.mkdir(Constants.IMG_PATH);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		mCurrentPhotoFile = new File(Constants.IMG_PATH + getPhotoFileName());
		// The camera writes the full image into this file, and the result branch for code 2 reads
		// the same path.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCurrentPhotoFile));
		startActivityForResult(intent, 2);
	}
	
	@SuppressLint("SimpleDateFormat")
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		// Yields IMG_ followed by the date and time to the second and then .jpg, so two shots in
		// the same second get the same name.
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.back:
				finish();
				overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
				break;
			case R.id.save:
				save();
				break;
			case R.id.accountImg:
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the soft keyboard so it does not cover the image picker shown next.
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				scrollView.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
	}
	
	
	/**
	 * Formats the first length bytes as two-digit lower-case hex, each followed by a space; &0xff
	 * keeps negative bytes positive, so {0x0A, (byte)0xFF} with length 2 gives "0a ff ". length
	 * above a.length throws.
	 */
	public String bytArrayToHex(byte[] a, int length) {
		   StringBuilder sb = new StringBuilder();
		   for(int i = 0; i < length ; i++)
		      sb.append(String.format("%02x ", a[i]&0xff));
		   return sb.toString();
	}
	
	
	private void save() {
		// Clicks stay disabled until the edit path, the worker thread or the empty-name refusal
		// re-enables them, so one tap produces one device transaction.
		save.setClickable(false);//防止快速重复点击生成重复数据
		
		// This local shadows the EditText field, so the field is reached through this.name.
		final String name = this.name.getText().toString();
		
		// Read on the UI thread and held in finals so the worker thread captures fixed values for
		// authenticating and reading memory.
		final int TvAccountIdx = MainActivity.contentFrag.tv.getAccountIdx();//底下用于认证用的变量
		final byte[] TvAccountPWD = MainActivity.contentFrag.tv.getAccountPassWD();
		final String TvCategory = MainActivity.contentFrag.tv.getCategory();
		final int TvIsBLEValue = MainActivity.contentFrag.tv.getIsBLE();
		
		//Set Cur_Device connected or not's Status to see current status is on_line or not!
				CurLineStatus = BlUtils.isBTConnected;
		
		// Editing changes only the local record. No Bluetooth traffic happens and the device slot
		// and password stay as they were. An empty name goes on to the refusal below.
		if (editFlag && !("".equals(name))) {
			// The toast is posted before finish, so it still shows after the activity closes.
			handler.post(new Runnable() {
				@Override
				public void run() {
					ToastUtils.makeText(getResources().getString(R.string.save_success), getApplicationContext());
				}
			});
			user.setName(name);
			user.setAuthority(String.valueOf(sposition));
			user.setImg(accountImg.getTag().toString());
			// Only the name, authority and image change; the slot index and password stored in the
			// record are left as they were.
			UserManager.newInstance(this).update(user);
			Intent intent = new Intent();
			intent.putExtra("name", name);
			// Result code 1 with the name is how the caller learns the save went through, for both
			// edits and new accounts.
			setResult(1, intent);
			finish();
			overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
			save.setClickable(true);
			return;
		}
		
		if (!("".equals(name)) && name != null) {
			 
			 // Bluetooth connect, authentication and writes block, so they run off the UI thread.
			 new Thread(new Runnable() {
				@Override
				public void run() {
					boolean pass_flag = true;
				
					
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Only the dialog message differs between the BLE and the remote
							// connection path.
							if(TvIsBLEValue == 1) {
								BlUtils.ringProgressDialog = ProgressDialog.show(NewAccountActivity.this, getResources().getString(R.string.account_adding), 
										getResources().getString(R.string.ble_conntecting), true);
							} else {
								BlUtils.ringProgressDialog = ProgressDialog.show(NewAccountActivity.this, getResources().getString(R.string.account_adding), 
										getResources().getString(R.string.remote_conntecting), true);
							}
							
							BlUtils.ringProgressDialog.setCancelable(false);//对话框以外的地方不可以取消
						}
					});
					// These 16 random bytes become the new account's password, written to the
					// device slot and stored in the local User.
					byte[] randPasswd = new byte[16];
					int   AccIdx = 0;//index of Account
					new SecureRandom().nextBytes(randPasswd);
					
					Log.i("NewAccount", "AccIdx="+AccIdx);
					
					if(BlUtils.btAdapt.getState() == BluetoothAdapter.STATE_OFF) 
						BlUtils.btAdapt.enable();
					
					//连接前，如果蓝牙连接状态不为空，尝试关闭连接
					if (BlUtils.isBTConnected || BlUtils.mLeConnected) {
						BlUtils.btToyThread.cancel();
						handler.post(new Runnable() {
							@Override
							public void run() {
								ContentFragment.offLine(getApplicationContext());
							}
						});
					}
					
					// getIsBLE() equal to 1 selects the BLE path; any other value takes the
					// classic RFCOMM path by MAC address.
					if(TvIsBLEValue == 1) {
						Log.i("NewAccount", "BLE Path");
						// Both BLE helpers return 0 on success; each is given 5000 as its timeout.
						if(BlUtils.scanLeNameWithTimeout(MainActivity.contentFrag.tv.getLeName(), 
								5000) == 0) {
							Log.i("NewAccount", "找到BLE["+MainActivity.contentFrag.tv.getLeName()+"]");
							if(BlUtils.ConnectLeBYbtDevWithTimeout(NewAccountActivity.this, 5000) == 0) {
								
								// The transfer thread is bound to the new connection and started
								// before any Authentication call uses it.
								BlUtils.ThreadBindSock(MainActivity.contentFrag.tv.getCategory());
								BlUtils.btToyThread.start();
								
								//重新开始监听
								BlUtils.EnableTimeoutMonitor(NewAccountActivity.this, 30000);
								Log.i("NewAccount", "連接成功...");
								handler.post(new Runnable() {
									@Override
									public void run() {
										ContentFragment.onLine(NewAccountActivity.this);
										Toast.makeText(NewAccountActivity.this, 
												getResources().getString(R.string.ble_connect_success), Toast.LENGTH_SHORT).show();
									}
								});
								// Up to five Authentication attempts are made in turn; the first
								// that returns 0 updates the dialog and no further attempt runs.
								if(BlUtils.btToyThread.transfer.Authentication(MainActivity.contentFrag.tv.getAccountIdx(),
										MainActivity.contentFrag.tv.getAccountPassWD())==0) {
	
									handler.post(new Runnable() {
										@Override
										public void run() {
				 							BlUtils.ringProgressDialog.setMessage(getResources().getString(R.string.ble_connect_success));
										}
									});
								}
								else {
									if(BlUtils.btToyThread.transfer.Authentication(MainActivity.contentFrag.tv.getAccountIdx(),
											MainActivity.contentFrag.tv.getAccountPassWD())==0) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												BlUtils.ringProgressDialog.setMessage(getResources().getString(R.string.ble_connect_success));
											}
										});
									}
									else {
										if(BlUtils.btToyThread.transfer.Authentication(MainActivity.contentFrag.tv.getAccountIdx(),
												MainActivity.contentFrag.tv.getAccountPassWD())==0) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													BlUtils.ringProgressDialog.setMessage(getResources().getString(R.string.ble_connect_success));
												}
											});
										}
										else {
											if(BlUtils.btToyThread.transfer.Authentication(MainActivity.contentFrag.tv.getAccountIdx(),
													MainActivity.contentFrag.tv.getAccountPassWD())==0) {
												handler.post(new Runnable() {
													@Override
													public void run() {
														BlUtils.ringProgressDialog.setMessage(getResources().getString(R.string.ble_connect_success));
													}
												});
											}
											else {
												if(BlUtils.btToyThread.transfer.Authentication(MainActivity.contentFrag.tv.getAccountIdx(),
														MainActivity.contentFrag.tv.getAccountPassWD())==0) {
													handler.post(new Runnable() {
														@Override
														public void run() {
															BlUtils.ringProgressDialog.setMessage(getResources().getString(R.string.ble_connect_success));
														}
													});
												}
												else {
													Log.e("NewAccount", "認證失敗並斷線");
													// After five failed attempts the link is cancelled
													// and the UI marked offline.
													BlUtils.btToyThread.cancel();
													handler.post(new Runnable() {
														@Override
														public void run() {
															ContentFragment.offLine(NewAccountActivity.this);
															Toast.makeText(NewAccountActivity.this, 
																getResources().getString(R.string.authentication_failed), 
																Toast.LENGTH_SHORT).show();
														}
													});
												}
											}
										}
									}
								}
							}
							else {
								
								// Scan found the device but the connection did not come up within
								// its timeout.
								handler.post(new Runnable() {
									@Override
									public void run() {
										ContentFragment.offLine(NewAccountActivity.this);
										Toast.makeText(NewAccountActivity.this,
												getResources().getString(R.string.ble_connect_failed), Toast.LENGTH_SHORT).show();
									}
								});
								Log.e("NewAccount", "BLE裝置連接失敗...");
							}
						}
						else {
							Log.e("NewAccount", "找不到BLE["+MainActivity.contentFrag.tv.getLeName()+"]");
							handler.post(new Runnable() {
								@Override
								public void run() {
									ContentFragment.offLine(NewAccountActivity.this);
									Toast.makeText(NewAccountActivity.this, 
											getResources().getString(R.string.ble_search_failed), Toast.LENGTH_SHORT).show();
								}
							});
							
							Log.e("NewAccount", "找不到BLE裝置...");
						}//if
					}//if(TvIsBLEValue == 1)
					else {
						Log.i("NewAccount", "EDR Path");
						// getRemoteDevice accepts only upper-case hex addresses, hence toUpperCase
						// on the stored MAC.
						BlUtils.btDev = BlUtils.btAdapt.getRemoteDevice(MainActivity.contentFrag.tv.getMacAdr().toUpperCase());
						try {
							// A bonded device is tried first with the standard SPP socket, which
							// finds its channel through the service record.
							if(BlUtils.btDev.getBondState()==BluetoothDevice.BOND_BONDED) {
								Log.i("NewAccount", "開始連接...");
								try {
									BlUtils.btSocket = BlUtils.btDev.createRfcommSocketToServiceRecord(BlUtils.SPP_UUID);
									BlUtils.btSocket.connect();
								} catch (IOException e) {
									e.printStackTrace();
									Log.e("NewAccount", "連線失敗1-1");
									try {
										// On these models the reflective fallback is skipped; the
										// thrown IOException is not caught by the handlers below
										// and reaches the outer catch, which marks the save
										// failed.
										if(Build.MODEL.startsWith("InFocus")) {
											Log.e("NewAccount", "連線失敗1-2");
											throw new IOException("連接失敗1-2...");
										}
										// Fallback that opens RFCOMM channel 1 directly through a
										// hidden method found by reflection; any reflection error
										// becomes an IOException.
										Method m = BlUtils.btDev.getClass().getMethod("createInsecureRfcommSocket", new Class[]{int.class});
										BlUtils.btSocket = (BluetoothSocket) m.invoke(BlUtils.btDev, 1);
										BlUtils.btSocket.connect();
									} catch (NoSuchMethodException nsme) {
										nsme.printStackTrace();
										Log.e("NewAccount", "連線失敗1-3");
										throw new IOException("連接失敗1-3...");
									} catch (IllegalArgumentException iae) {
										iae.printStackTrace();
										Log.e("NewAccount", "連線失敗1-4");
										throw new IOException("連接失敗1-4...");
									} catch (IllegalAccessException iace) {
										iace.printStackTrace();
										Log.e("NewAccount", "連線失敗1-5");
										throw new IOException("連接失敗1-5...");
									} catch (InvocationTargetException ite) {
										ite.printStackTrace();
										Log.e("NewAccount", "連線失敗1-6");
										throw new IOException("連接失敗1-6...");
									}
								}
							} else {
								try {
									// For a device that is not bonded, the secure socket on
									// channel 1 is tried first, so the password goes only over
									// an authenticated, encrypted link.
									try {
										// Same model check as the bonded branch, so these models
										// go straight to the pairing prompt below.
										if(Build.MODEL.startsWith("InFocus")) {
											Log.e("NewAccount", "連線失敗2-1");
											throw new IOException("連接失敗2-1...");
										}
										Method m = BlUtils.btDev.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
										BlUtils.btSocket = (BluetoothSocket) m.invoke(BlUtils.btDev, 1);
										BlUtils.btSocket.connect();
									} catch (NoSuchMethodException e) {
										e.printStackTrace();
										Log.e("NewAccount", "連線失敗2-2");
										throw new IOException("連接失敗2-2...");
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
										Log.e("NewAccount", "連線失敗2-3");
										throw new IOException("連接失敗2-3...");
									} catch (IllegalAccessException e) {
										e.printStackTrace();
										Log.e("NewAccount", "連線失敗2-4");
										throw new IOException("連接失敗2-4...");
									} catch (InvocationTargetException e) {
										e.printStackTrace();
										Log.e("NewAccount", "連線失敗2-5");
										throw new IOException("連接失敗2-5...");
									}
								} catch (IOException e) {
									e.printStackTrace();
									
									// Connecting a service-record socket to an unbonded device
									// makes the system start pairing, and the prompt shows the PIN
									// from getPin to enter there.
									BlUtils.WaitConfirmMsgDialog(NewAccountActivity.this, getResources().getString(R.string.pair_loss),
											getResources().getString(R.string.pair_input_prompt1) + "\n" + MainActivity.contentFrag.tv.getPin());
									BlUtils.btSocket = BlUtils.btDev.createRfcommSocketToServiceRecord(BlUtils.SPP_UUID);
									BlUtils.btSocket.connect();
									
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e1) {
										e1.printStackTrace();
									}
								}
							}
							
							// Reached only when one of the connect attempts above returned without
							// throwing.
							handler.post(new Runnable() {
								@Override
								public void run() {
		 							BlUtils.ringProgressDialog.setMessage(getResources().getString(R.string.remote_connect_success));
								}
							});
							// The BLE path does not touch this flag; the checks below test it
							// together with mLeConnected.
							BlUtils.isBTConnected = true;
							
							BlUtils.ThreadBindSock(MainActivity.contentFrag.tv.getCategory());
							BlUtils.btToyThread.start();
							
							//重新开始监听
							BlUtils.EnableTimeoutMonitor(NewAccountActivity.this, 30000);
							Log.i("NewAccount", "連接成功...");
						} catch (IOException e) {
							pass_flag = false;
							Log.e("NewAccount", "連接失敗...");
							handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(myConext, "連接失敗...", Toast.LENGTH_SHORT).show();
								}
							});
							e.printStackTrace();
						}
					}	// EDR Path
					
					//連接已經成功，開始進入新增帳號與權限邏輯
					if(BlUtils.isBTConnected || BlUtils.mLeConnected) {
						int NewAccIdx = 0;//Index of Uses will to ADD!!
						byte[] NewAccPWD = randPasswd;//Password of User Will to ADD!!
										
						// A failed memory read marks the save failed, and the write loops below
						// then do not run.
						if(BlUtils.btToyThread.transfer.GetMem(TvCategory, TvAccountIdx, TvAccountPWD) != 0) {
							if(pass_flag == true) {
								pass_flag = false;
								Log.e("NewAccount", "GetMem failed!!");
							}
						}
						
						// Bit 0 of attrib marks a slot in use, so attribs of 0x01, 0x01, 0x00 give
						// NewAccIdx 2, the first free slot.
						for(NewAccIdx = 0; NewAccIdx < MemMap.SLOTS; NewAccIdx++)
							if((BlUtils.btToyThread.memMap.account[NewAccIdx].attrib & 0x01) == 0)
								break;
						// When every slot has bit 0 set the loop ends at SLOTS, and that index is
						// never written.
						if(NewAccIdx == MemMap.SLOTS)//all slots in use
							pass_flag = false;
						
						Log.i("NewAccount", "NewAccIdx="+NewAccIdx);
						
						int retryTime = 0;
						// Each write is preceded by its own Authentication, up to 5 tries. The
						// loop breaks on the first try where both calls return 0, so retryTime
						// equals 5 only when every try failed. Nothing is written once the memory
						// read failed or no slot is free.
						for(retryTime = 0; pass_flag && retryTime < 5; retryTime++) {
							if(	(BlUtils.btToyThread.transfer.Authentication(TvAccountIdx, TvAccountPWD)==0) &&
								(BlUtils.btToyThread.transfer.SetKeyAttrib(NewAccIdx, (byte)0x01)==0)){
									Log.i("WaitAuthenticationFlow", "SetKeyIdx"+NewAccIdx + " success");
									break;
							}
						}
						if(retryTime == 5) {
							Log.e("NewAccount", "Authentication failed!!");
							pass_flag = false;
						}
						
						
						if(pass_flag == true) {
							// The password goes into the same slot only after its attribute was
							// set, again with a fresh Authentication before each try.
							for(retryTime = 0; retryTime < 5; retryTime++) {
								if(	(BlUtils.btToyThread.transfer.Authentication(TvAccountIdx, TvAccountPWD)==0) &&
									(BlUtils.btToyThread.transfer.SetKeyPassword(NewAccIdx, NewAccPWD)==0)){
										Log.i("WaitAuthenticationFlow", "SetKeyIdx"+NewAccIdx + " Password success");
										break;
								}
							}
							if(retryTime == 5) {
								Log.e("NewAccount", "Authentication failed!!");
								pass_flag = false;
							}
							else
								Log.i("WaitAuthenticationFlow", "SetKeyIdx"+NewAccIdx + " success");
						}
					
						
						
						// The local record is stored only when both device writes succeeded, so it
						// never points at a slot the device did not accept.
						if(pass_flag == true) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(myConext, 
											getResources().getString(R.string.save_success), Toast.LENGTH_SHORT).show();
								}
							});
							
							//將User's data 存入資料第
							if(user == null) {
								
								// This local User shadows the field; its slot index and password
								// tie it to the key just written to the device.
								User user = new User();
								user.setName(name);
								user.setAuthority(String.valueOf(sposition));
								user.setImg(accountImg.getTag().toString());
								user.setTvId(MainActivity.contentFrag.tv.getId());
								user.setAccountIdx(NewAccIdx);
								user.setAccountPassWD(NewAccPWD);
								UserManager.newInstance(NewAccountActivity.this).insert(user);
							}else {
								
								NewAccountActivity.this.user.setName(name);
								NewAccountActivity.this.user.setAuthority(String.valueOf(sposition));
								NewAccountActivity.this.user.setImg(accountImg.getTag().toString());
								NewAccountActivity.this.user.setTvId(MainActivity.contentFrag.tv.getId());
								NewAccountActivity.this.user.setAccountIdx(NewAccIdx);
								NewAccountActivity.this.user.setAccountPassWD(NewAccPWD);
								UserManager.newInstance(NewAccountActivity.this).insert(NewAccountActivity.this.user);
							}
							
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(myConext, 
											getResources().getString(R.string.add_account_failed), Toast.LENGTH_SHORT).show();
								}
							});
							
						}
					}
					
					//新增權限處理基段結束，準備進入切斷邏輯
					if(BlUtils.isBTConnected || BlUtils.mLeConnected) {
						
						BlUtils.btToyThread.cancel();
						handler.post(new Runnable() {//拿來當DisConnect時的動作
							@Override
							public void run() {
								ContentFragment.offLine(getApplicationContext());	
							}
						});
					}

					// handler runs posts in order, so this dismiss always follows the post that
					// showed the dialog.
					handler.post(new Runnable() {
						@Override
						public void run() {
		 					BlUtils.ringProgressDialog.dismiss();
						}
					});
					
					
					//将人员名字返回给上一页面
					Intent intent = new Intent();
					// The name is returned even when the account could not be added; the failure
					// is reported only by the toast.
					intent.putExtra("name", name);
					setResult(1, intent);
					finish();
					overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
					// Views are touched on the UI thread only.
					handler.post(new Runnable() {
						public void run() {
							save.setClickable(true);
						}
					});
				}
			}).start();
		} else {
			// An empty name is refused for both adding and editing.
			Toast.makeText(this, getResources().getString(R.string.account_can_not_null), Toast.LENGTH_SHORT).show();
			save.setClickable(true);
		}
	}
	
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen with the same push-down animation as the back button before the
        // default handling runs.
        if(keyCode == KeyEvent.KEYCODE_BACK){  
        	finish();
			overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
        }
        return super.onKeyDown(keyCode, event);
    }	
	
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Camera photos go straight to cropping, which writes over the same file.
		if (requestCode == 2 && resultCode == RESULT_OK) {//camera
			startPhotoZoom(Uri.fromFile(mCurrentPhotoFile));
		} else if(requestCode == 3 && resultCode == RESULT_OK) {//剪裁完毕
			// The cropped image replaces the background only if the file loads; the tag is set
			// either way.
			Drawable d = Drawable.createFromPath(mCurrentPhotoFile.getPath());
			if (d != null) {
				accountImg.setBackgroundDrawable(d);
			}
			// Only the bare file name is stored; initData adds Constants.IMG_PATH back when
			// editing.
			accountImg.setTag(mCurrentPhotoFile.getName());
		} else if (requestCode == 4 && data != null) {//从图库中选择
			// A new target file is created so the crop of a gallery image writes into the app's
			// own directory.
			FileUtils.mkdir(Constants.IMG_PATH);
			mCurrentPhotoFile = new File(Constants.IMG_PATH + getPhotoFileName());
			Uri uri = data.getData();
			startPhotoZoom(uri);
		}
	}
	
	
	 /** 
     * 设置GridView的宽度等参数 
     *  
     */  
    private void setGridViewParams(GridView gridView, BaseAdapter adapter, int columnsWidthDip, int columnsNum) {  
        // The cast requires the grid to sit directly inside a LinearLayout in the layout file.
        LinearLayout.LayoutParams linearParams =(LinearLayout.LayoutParams)gridView.getLayoutParams();
       
        // If dip2px turns 100 dip into 200 px, 18 columns give a width of 3600 px.
        linearParams.width = columnsNum * BlUtils.dip2px(this, columnsWidthDip);
        gridView.setLayoutParams(linearParams); 
        gridView.setAdapter(adapter);
        // As many columns as items keeps the grid to one row.
        gridView.setNumColumns(columnsNum);  
    }  
	
    public void startPhotoZoom(Uri uri) {
    	Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// Asks for a 5:4 crop area scaled to a 100 by 100 output.
		intent.putExtra("aspectX", 5);
		intent.putExtra("aspectY", 4);
		intent.putExtra("outputX", 100);
		intent.putExtra("outputY", 100);
		// The cropper writes into mCurrentPhotoFile, which the result for code 3 then loads.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCurrentPhotoFile));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		startActivityForResult(intent, 3);
    }
    
    /** 
     * GridView item adapter 
     *  
     */  
    public class TypeAdapter extends BaseAdapter {   
        LayoutInflater mInflater;  
          
        public TypeAdapter(Context context) {  
            this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        }  
  
        public int getCount() {  
            // One cell per entry of imgIds, including the camera and gallery cells.
            return imgIds.length; 
        }  
        public Object getItem(int position) {  
            return position;  
        }  
        public long getItemId(int position) {  
            return position;  
        }  
  
        public View getView(int position, View convertView, ViewGroup parent) {  
            TextView img = null;
            // The TextView is kept in the view's tag so recycled cells skip findViewById.
            if (convertView == null) {  
                convertView = mInflater.inflate(R.layout.tv_gridview_item, null);
                img = (TextView) convertView.findViewById(R.id.img);
                convertView.setTag(img);
            } else {
                img = (TextView) convertView.getTag();
            }
            
            img.setBackgroundResource(imgIds[position]);
            
            // The last two cells get text labels because their images are the gallery and camera
            // icons, not avatars.
            if (position == this.getCount() - 1) {
            	img.setText(getResources().getString(R.string.file_input));
            } else if (position == this.getCount() - 2) {
            	img.setText(getResources().getString(R.string.upload_camera));
            }
            
            return convertView;  
        }
    }
}
