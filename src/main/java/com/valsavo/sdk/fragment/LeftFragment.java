/*
 * Lists saved device records from TVManager, keeps the chosen row highlighted and persisted, and
 * turns a long press into a category-specific dialog that edits, deletes, opens status, or drives
 * a lock over Bluetooth. For classic-Bluetooth devices, auto-unlock registers searchDevices and
 * scans until the selected row's MAC is heard close by, while a worker thread polling
 * btEdrAutoUnlockTrigger then connects, authenticates and sends the command. Auto mode runs worker
 * loops that connect, ping and switch between unlock and lock by signal strength, restarting after
 * a loss. Threads share static BlUtils fields, selectPosition and selTv, and post UI work through
 * handler.
 */
package com.valsavo.sdk.fragment;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valsavo.sdk.AddTVActivity;
import com.valsavo.sdk.MainActivity;
import com.valsavo.sdk.R;
import com.valsavo.sdk.StatusActivity;
import com.valsavo.sdk.bluetooth.BlUtils;
import com.valsavo.sdk.database.KeyUtils;
import com.valsavo.sdk.database.TVUtils;
import com.valsavo.sdk.database.UserUtils;
import com.valsavo.sdk.entity.Television;
import com.valsavo.sdk.manager.TVManager;
import com.valsavo.sdk.utils.Constants;
import com.valsavo.sdk.utils.ToastUtils;
import com.valsavo.sdk.view.CommonDialog;
import com.valsavo.sdk.view.LeftEditCommonDialog;
import com.valsavo.sdk.view.LeftEditGersonDialog;
import com.valsavo.sdk.view.LeftEditRollingdoorDialog;
import com.valsavo.sdk.view.LeftEditThreeKeyCCSDialog;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Handles long presses itself (registered on the list view in onActivityCreated), while short taps
 * arrive through ListFragment's onListItemClick; both paths update the adapter highlight and
 * selectPosition, so the dialogs and the scan receiver index the same row.
 */
public class LeftFragment extends ListFragment implements OnItemLongClickListener {

	/**
	 * Record the open edit dialog was built for. Every showEditDialog variant sets it first, and
	 * the status button, the connect routines and both auto-mode loops read it afterwards.
	 */
	private Television selTv;
	
	/**
	 * Row index into manager.getTvList(), -1 for none. Being static it outlives a re-created
	 * fragment, and onActivityCreated restores the highlight from it; the auto-unlock handlers and
	 * searchDevices read the list at this index, so it must stay valid while they run.
	 */
	private static int selectPosition = -1;
	/**
	 * Used by every worker thread here to post dialog, toast and ContentFragment updates; a
	 * Handler built with the no-argument constructor binds to the looper of the thread that runs
	 * this static initializer.
	 */
	private static Handler handler = new Handler();
	private TVManager manager;
	private OnLeftListSelectedListener onLeftListSelectedListener;
	private LeftAdapter adapter;
	private ImageView add;
	private CommonDialog confirmDialog;
	/**
	 * Holds LeftSlectIndex, rewritten whenever the adapter's selection changes and reset to -1
	 * each time the view is created.
	 */
	private SharedPreferences share;
	/**
	 * Auto-mode stage: 0 or 1 waits for a strong signal to unlock, 2 means unlocked and waits for
	 * a weak signal to lock. The LE loop starts at 0, the EDR loop at 1.
	 */
	private int autoModeStage;
	private PowerManager pm;
	private PowerManager.WakeLock wakeLock;
	/**
	 * strPrompt1 is the progress-dialog message, built from strPromptA, strPromptB and, in auto
	 * mode, strPromptC; runnables posted later read the field, so they show whatever text was
	 * composed last.
	 */
	private String strPrompt1;
	private String strPromptA;
	private String strPromptB;
	private String strPromptC;
	/**
	 * While true, searchDevices restarts the classic scan on every ACTION_DISCOVERY_FINISHED; it
	 * is cleared once the target is heard close enough.
	 */
	private boolean btDiscoveryFlag = true;
	/**
	 * Written on the main thread by searchDevices when a scan ends after the target was found, and
	 * polled every 5 ms by the EDR worker loops; volatile so those threads see the write without
	 * locking.
	 */
	private volatile boolean btEdrAutoUnlockTrigger = false;
	/**
	 * True after r5ITDCL500ms was sent with non-zero arguments, so stopping auto mode knows to
	 * send the 0, 0 form before dropping the link.
	 */
	private boolean isITDCL_On = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The stored index is reset to -1 on every view creation, so it only reflects selections
		// made since then; commit writes synchronously.
		share = getActivity().getApplicationContext().getSharedPreferences("com.valsavo.sdk",
				Context.MODE_PRIVATE);
		share.edit().putInt("LeftSlectIndex", -1).commit();
		View view = inflater.inflate(R.layout.left_menu_fragment_layout, null);
		add = (ImageView) view.findViewById(R.id.add);
		// Adding a device starts AddTVActivity with request code 0; onActivityResult reloads the
		// list when it returns result 1.
		add.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(getActivity(), AddTVActivity.class);
				startActivityForResult(i, 0);
				getActivity().overridePendingTransition(R.anim.push_up_in,R.anim.push_up_out);
			}
			
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The manager must be built and its list loaded before the adapter is set, because
		// LeftAdapter reads manager.getTvList() on every getCount and getView call.
		manager = TVManager.newInstance(getActivity());
		manager.selectTvList();
		adapter = new LeftAdapter();
		setListAdapter(adapter);
		// Restores the highlight from the static selectPosition, which also rewrites it to
		// preferences.
		adapter.setSelectedIndex(selectPosition);
		getListView().setOnItemLongClickListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both AddTVActivity launches, add and edit, use request code 0; only result 1 with a
		// non-null Intent reloads the list, so any other outcome leaves the rows unchanged.
		if (requestCode == 0 && resultCode == 1) {
			Log.i("LeftFragment", "resultCode==1");
			if (data != null) {
				Log.i("LeftFragment", "adapter.notifyDataSetChanged()");
				manager.selectTvList();
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// onItemLongClick returns false, so the long press is not consumed and a click may follow
		// it; the flag raised in showEditDialog, and cleared by the dialog's buttons, makes such a
		// click do nothing while the dialog is up.
		if(BlUtils.getLongMenuFlag()) {
			Log.i("LeftFragment", "###onListItemClick###return");
		}
		else {
			Log.i("LeftFragment", "###onListItemClick###Begin");
			// The list is reloaded before indexing so the row matches current storage. The
			// listener is dereferenced without a check, so setOnLeftListSelectedListener must be
			// called before the first tap.
			manager.selectTvList();
			manager.setCurrentTv(manager.getTvList().get(position));	
			adapter.setSelectedIndex(position);
			adapter.notifyDataSetChanged();
			selectPosition = position;
			onLeftListSelectedListener.onLeftListSelected(manager.getTvList().get(position));
			Log.i("LeftFragment", "position="+position);
			Log.i("LeftFragment", "id="+id);
			// getType() must not return null here, since length() is called on it directly.
			if (manager.getTvList().get(position).getType().length() == 0) {
				Log.i("LeftFragment", "type is empty string");
			} else {
				Log.i("LeftFragment", "type="+manager.getTvList().get(position).getType());
			}
			Log.i("LeftFragment", "###onListItemClick###End");
		}
	}
	
	public void setOnLeftListSelectedListener(OnLeftListSelectedListener onLeftListSelectedListener) {
		this.onLeftListSelectedListener = onLeftListSelectedListener;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Selecting the row and storing selectPosition before the dialog opens lets the dialog's
		// auto-unlock handlers and searchDevices find this same record by index.
		adapter.setSelectedIndex(position);
		adapter.notifyDataSetChanged();
		selectPosition = position;
		showEditDialog(manager.getTvList().get(position));
		return false;
	}
	
	/**
	 * Chooses a dialog by category: the four rolling-shutter IDs share one, one- and two-key doors
	 * and PID_TwoKeyCCS share the common dialog, PID_ThreeKeyCCS gets the one with lock, second
	 * unlock and auto mode, the two PID_Gerson IDs share another, and any other category gets only
	 * edit, delete and cancel. The long-menu flag is raised before any dialog shows.
	 */
	private void showEditDialog (Television myTv) {
		BlUtils.setLongMenuFlag();
		if (myTv.getCategory().equals(Television.PID_RollingShutter)) {
			showEditDialogRollingdoor(myTv);
		}
		else if (myTv.getCategory().equals(Television.PID_RollingShutterV2)) {
			showEditDialogRollingdoor(myTv);
		}
		else if (myTv.getCategory().equals(Television.PID_RollingShutterV3)) {
			showEditDialogRollingdoor(myTv);
		}
		else if (myTv.getCategory().equals(Television.PID_RollingShutterV4)) {
			showEditDialogRollingdoor(myTv);
		}
		else if (myTv.getCategory().equals(Television.PID_OneKeyDoor)) {
			showEditDialogCommon(myTv);
		}
		else if (myTv.getCategory().equals(Television.PID_OneKeyDoorV2)) {
			showEditDialogCommon(myTv);
		}
		else if (myTv.getCategory().equals(Television.PID_TwoKeyDoor)) {
			showEditDialogCommon(myTv);
		}
		else if (myTv.getCategory().equals(Television.PID_TwoKeyDoorV2)) {
			showEditDialogCommon(myTv);
		}
		else if (myTv.getCategory().equals(Television.PID_TwoKeyCCS)) {
			showEditDialogCommon(myTv);
		}
		else if (myTv.getCategory().equals(Television.PID_ThreeKeyCCS)) {
			showEditDialogThreeKeyCCS(myTv);
		}
		else if (myTv.getCategory().equals(Television.PID_Gerson)) {
			showEditDialogGerson(myTv);
		}
		else if (myTv.getCategory().equals(Television.PID_GersonV2)) {
			showEditDialogGerson(myTv);
		}
		else {
			showEditDialogDefault(myTv);
		}
	}
	
	/**
	 * Wires the rolling-shutter dialog. showEditDialogCommon and showEditDialogGerson repeat this
	 * wiring almost line for line, so a change to one handler usually belongs in all three.
	 */
	private void showEditDialogRollingdoor (final Television tv) {
		selTv = tv;
		final LeftEditRollingdoorDialog dialog = new LeftEditRollingdoorDialog(getActivity(), R.style.MyDialog);
		// Back or outside-touch cancel skips the buttons, so it has to clear the long-menu flag
		// itself.
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				BlUtils.clrLongMenuFlag();
			}
		});
		dialog.setAutoUnlockButton(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("LeftFragment", "###AutoUnlock_onClick###Begin");
				// Dismissing and clearing the flag first lets list taps work again while the
				// unlock runs.
				dialog.dismiss();
				BlUtils.clrLongMenuFlag();
				// Reloads the list and makes the row at selectPosition current, then refreshes the
				// ContentFragment with it; MainActivity.contentFrag is looked up again from the
				// fragment manager each time.
				manager.selectTvList();
				manager.setCurrentTv(manager.getTvList().get(selectPosition));
				MainActivity.contentFrag = (ContentFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.content);
				MainActivity.contentFrag.updateContentView(manager.getCurrentTv());
				// BLE records hand the unlock to BlUtils.exeLeAutounlock on a new thread;
				// everything in the else branch is the classic-Bluetooth scan-then-connect path.
				if (tv.getIsBLE() == 1) {
					Log.e("LeftFragment", "BLE Gerson AutoUnlock");
					new Thread(new Runnable(){
	    				@Override
	    				public void run() {
	    					BlUtils.exeLeAutounlock(getActivity(), tv, 85);
	    				}
	    			}).start();
				} else {
					Log.e("LeftFragment", "EDR Gerson AutoUnlock");
					// Both flags must be true before discovery starts: searchDevices rescans while
					// btDiscoveryFlag holds, and EdrAutoUnlockThread keeps polling while
					// btAutoUnlockRun holds.
					btDiscoveryFlag = true;
			    	BlUtils.btAutoUnlockRun = true;
			        BlUtils.btAdapt = BluetoothAdapter.getDefaultAdapter();
			        if (BlUtils.btAdapt.getState() == BluetoothAdapter.STATE_OFF) {
			        	BlUtils.btAdapt.enable(); //開啟藍芽開關
			        }
			        // An open session is ended and shown offline so the unlock can open its own
			        // socket.
			        if (BlUtils.isBTConnected) {
		    			ContentFragment.offLine(getActivity());
			    		BlUtils.btToyThread.cancel();
					}
			        strPromptA = getResources().getString(R.string.autounlock_prompt2);
			        strPromptB = getResources().getString(R.string.autounlock_prompt3);
			        strPrompt1 = strPromptA + "\n" + strPromptB + "\n";
			        // Stored in BlUtils because searchDevices and the worker thread later change
			        // its message and dismiss it.
			        BlUtils.ringProgressDialog = ProgressDialog.show(getActivity(), getResources().getString(R.string.autounlock_prompt1), strPrompt1, true);
			        BlUtils.ringProgressDialog.setCancelable(true);
			        BlUtils.ringProgressDialog.setCanceledOnTouchOutside(true);
			        // Cancelling is the only way to stop a search that never succeeds: clearing
			        // btAutoUnlockRun ends EdrAutoUnlockThread's loop, which then unregisters the
			        // receiver, and cancelDiscovery stops the current scan.
			        BlUtils.ringProgressDialog.setOnCancelListener(new OnCancelListener() {
			            @Override
			            public void onCancel(DialogInterface dialog) {
			            	Log.e("inside on cancel", "Cancel Called");
			            	BlUtils.btAutoUnlockRun = false;
			            	Toast.makeText(getActivity(), getResources().getString(R.string.cancel_auto_unlock), Toast.LENGTH_LONG).show();
			            	BlUtils.btAdapt.cancelDiscovery();
			            }
			        });
					// The receiver is registered before startDiscovery so the first found and
					// finished broadcasts are not missed; the worker thread unregisters it on both
					// of its exits.
					IntentFilter intent = new IntentFilter();
					intent.addAction(BluetoothDevice.ACTION_FOUND); 
			        intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			        intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			        getActivity().registerReceiver(searchDevices, intent);
					BlUtils.btAdapt.startDiscovery();
					// Cleared before the worker starts so a trigger left over from an earlier run
					// cannot start a connect at once.
					btEdrAutoUnlockTrigger = false;
			        new Thread(new Runnable(){
	    				@Override
	    				public void run() {
	    					EdrAutoUnlockThread();
	    				}
	    			}).start();
				}
				Log.i("LeftFragment", "###AutoUnlock_onClick###End");
			}
		}).setEditButton(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// showEditDialog already dereferenced tv, so from that path it is non-null; the
				// edited record comes back through onActivityResult with request code 0.
				if (tv != null) {
					Intent i = new Intent();
					i.setClass(getActivity(), AddTVActivity.class);
					i.putExtra("tv", tv);
					startActivityForResult(i, 0);
					getActivity().overridePendingTransition(R.anim.push_up_in,R.anim.push_up_out);
				} else {
					Toast.makeText(getActivity(), getResources().getString(R.string.no_choose_control), Toast.LENGTH_SHORT).show();
				}
				dialog.dismiss();
				BlUtils.clrLongMenuFlag();
			}
		}).setDeleteButton(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i("", "test111");
				// Deletion takes a second confirmation: the edit dialog closes first, then this
				// CommonDialog asks, and only its positive button removes data.
				confirmDialog = new CommonDialog(getActivity(), R.style.MyDialog);
				confirmDialog.setContentView(R.layout.common_dialog);
				confirmDialog.setCancelable(true);
				confirmDialog.setMessage(getActivity().getResources().getString(R.string.quest_del));
				confirmDialog.setPositiveButton(getActivity().getResources().getString(R.string.delete), new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Log.i("Dialog", "Confirm Click");
						// Removes the record, then its keys and users by the record id, reloads
						// the list and clears the highlight.
						TVUtils.newInstance(getActivity()).delete(tv);
						KeyUtils.newInstance(getActivity()).deletByParams(tv.getId());
						UserUtils.newInstance(getActivity()).deleteUserByTvId(tv.getId());
						manager.selectTvList();
						adapter.setSelectedIndex(-1);
						adapter.notifyDataSetChanged();
						confirmDialog.dismiss();	
					}
				}).setNegativeButton(getActivity().getResources().getString(R.string.cancel), new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Log.e("Dialog", "Cancel Click");
						confirmDialog.dismiss();
					}
				});
				dialog.dismiss();
				BlUtils.clrLongMenuFlag();
				confirmDialog.show();
			}
		}).setStatusButton(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				BlUtils.clrLongMenuFlag();
				Intent i = new Intent();
				i.setClass(getActivity(), StatusActivity.class);
				// selTv is the same record as tv here, since this dialog set it on opening.
				i.putExtra("tv", selTv);
				startActivity(i);
				getActivity().overridePendingTransition(R.anim.push_up_in,R.anim.push_up_out);
			}
		}).setCancelButton(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				BlUtils.clrLongMenuFlag();
			}
		}).show();
	}
	
	/**
	 * Same wiring as showEditDialogRollingdoor, on the LeftEditCommonDialog layout.
	 */
	private void showEditDialogCommon (final Television tv) {
		selTv = tv;
		final LeftEditCommonDialog dialog = new LeftEditCommonDialog(getActivity(), R.style.MyDialog);
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				BlUtils.clrLongMenuFlag();
			}
		});
		dialog.setAutoUnlockButton(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("LeftFragment", "###AutoUnlock_onClick###Begin");
				dialog.dismiss();
				BlUtils.clrLongMenuFlag();
				manager.selectTvList();
				manager.setCurrentTv(manager.getTvList().get(selectPosition));
				MainActivity.contentFrag = (ContentFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.content);
				MainActivity.contentFrag.updateContentView(manager.getCurrentTv());
				// BLE and classic branches match the rolling-shutter dialog exactly, including the
				// 85 passed to exeLeAutounlock.
				if (tv.getIsBLE() == 1) {
					Log.e("LeftFragment", "BLE Gerson AutoUnlock");
					new Thread(new Runnable(){
	    				@Override
	    				public void run() {
	    					BlUtils.exeLeAutounlock(getActivity(), tv, 85);
	    				}
	    			}).start();
				} else {
					Log.e("LeftFragment", "EDR Gerson AutoUnlock");
					btDiscoveryFlag = true;
			    	BlUtils.btAutoUnlockRun = true;
			        BlUtils.btAdapt = BluetoothAdapter.getDefaultAdapter();
			        if (BlUtils.btAdapt.getState() == BluetoothAdapter.STATE_OFF) {
			        	BlUtils.btAdapt.enable(); //開啟藍芽開關
			        }
			        if (BlUtils.isBTConnected) {
		    			ContentFragment.offLine(getActivity());
			    		BlUtils.btToyThread.cancel();
					}
			        strPromptA = getResources().getString(R.string.autounlock_prompt2);
			        strPromptB = getResources().getString(R.string.autounlock_prompt3);
			        strPrompt1 = strPromptA + "\n" + strPromptB + "\n";
			        BlUtils.ringProgressDialog = ProgressDialog.show(getActivity(), getResources().getString(R.string.autounlock_prompt1), strPrompt1, true);
			        BlUtils.ringProgressDialog.setCancelable(true);
			        BlUtils.ringProgressDialog.setCanceledOnTouchOutside(true);
			        BlUtils.ringProgressDialog.setOnCancelListener(new OnCancelListener() {
			            @Override
			            public void onCancel(DialogInterface dialog) {
			            	Log.e("inside on cancel", "Cancel Called");
			            	BlUtils.btAutoUnlockRun = false;
			            	Toast.makeText(getActivity(), getResources().getString(R.string.cancel_auto_unlock), Toast.LENGTH_LONG).show();
			            	BlUtils.btAdapt.cancelDiscovery();
			            }
			        });
					IntentFilter intent = new IntentFilter();
					intent.addAction(BluetoothDevice.ACTION_FOUND); 
			        intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			        intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			        getActivity().registerReceiver(searchDevices, intent);
					BlUtils.btAdapt.startDiscovery();
					btEdrAutoUnlockTrigger = false;
			        new Thread(new Runnable(){
	    				@Override
	    				public void run() {
	    					EdrAutoUnlockThread();
	    				}
	    			}).start();
				}
				Log.i("LeftFragment", "###AutoUnlock_onClick###End");
			}
		}).setEditButton(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (tv != null) {
					Intent i = new Intent();
					i.setClass(getActivity(), AddTVActivity.class);
					i.putExtra("tv", tv);
					startActivityForResult(i, 0);
					getActivity().overridePendingTransition(R.anim.push_up_in,R.anim.push_up_out);
				} else {
					Toast.makeText(getActivity(), getResources().getString(R.string.no_choose_control), Toast.LENGTH_SHORT).show();
				}
				dialog.dismiss();
				BlUtils.clrLongMenuFlag();
			}
		}).setDeleteButton(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i("", "test111");
				confirmDialog = new CommonDialog(getActivity(), R.style.MyDialog);
				confirmDialog.setContentView(R.layout.common_dialog);
				confirmDialog.setCancelable(true);
				confirmDialog.setMessage(getActivity().getResources().getString(R.string.quest_del));
				confirmDialog.setPositiveButton(getActivity().getResources().getString(R.string.delete), new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Log.i("Dialog", "Confirm Click");
						TVUtils.newInstance(getActivity()).delete(tv);
						KeyUtils.newInstance(getActivity()).deletByParams(tv.getId());
						UserUtils.newInstance(getActivity()).deleteUserByTvId(tv.getId());
						manager.selectTvList();
						adapter.setSelectedIndex(-1);
						adapter.notifyDataSetChanged();
						confirmDialog.dismiss();	
					}
				}).setNegativeButton(getActivity().getResources().getString(R.string.cancel), new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Log.e("Dialog", "Cancel Click");
						confirmDialog.dismiss();
					}
				});
				dialog.dismiss();
				BlUtils.clrLongMenuFlag();
				confirmDialog.show();
			}
		}).setStatusButton(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				BlUtils.clrLongMenuFlag();
				Intent i = new Intent();
				i.setClass(getActivity(), StatusActivity.class);
				i.putExtra("tv", selTv);
				startActivity(i);
				getActivity().overridePendingTransition(R.anim.push_up_in,R.anim.push_up_out);
			}
		}).setCancelButton(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				BlUtils.clrLongMenuFlag();
			}
		}).show();
	}
	
	/**
	 * Adds lock, second auto-unlock and auto-mode buttons to the shared edit, delete, status and
	 * cancel set; the first auto-unlock handler matches showEditDialogRollingdoor.
	 */
	private void showEditDialogThreeKeyCCS (final Television tv) {
		selTv = tv;
		final LeftEditThreeKeyCCSDialog dialog = new LeftEditThreeKeyCCSDialog(getActivity(), R.style.MyDialog);
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				BlUtils.clrLongMenuFlag();
			}
		});
		dialog.setAutoUnlockButton(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("LeftFragment", "###AutoUnlock_onClick###Begin");
				dialog.dismiss();
				BlUtils.clrLongMenuFlag();
				manager.selectTvList();
				manager.setCurrentTv(manager.getTvList().get(selectPosition));
				MainActivity.contentFrag = (ContentFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.content);
				MainActivity.contentFrag.updateContentView(manager.getCurrentTv());
				if (tv.getIsBLE() == 1) {
					Log.e("LeftFragment", "BLE Gerson AutoUnlock");
					new Thread(new Runnable(){
	    				@Override
	    				public void run() {
	    					BlUtils.exeLeAutounlock(getActivity(), tv, 85);
	    				}
	    			}).start();
				} else {
					Log.e("LeftFragment", "EDR Gerson AutoUnlock");
					btDiscoveryFlag = true;
			    	BlUtils.btAutoUnlockRun = true;
			        BlUtils.btAdapt = BluetoothAdapter.getDefaultAdapter();
			        if (BlUtils.btAdapt.getState() == BluetoothAdapter.STATE_OFF) {
			        	BlUtils.btAdapt.enable(); //開啟藍芽開關
			        }
			        if (BlUtils.isBTConnected) {
		    			ContentFragment.offLine(getActivity());
			    		BlUtils.btToyThread.cancel();
					}
			        strPromptA = getResources().getString(R.string.autounlock_prompt2);
			        strPromptB = getResources().getString(R.string.autounlock_prompt3);
			        strPrompt1 = strPromptA + "\n" + strPromptB + "\n";
			        BlUtils.ringProgressDialog = ProgressDialog.show(getActivity(), getResources().getString(R.string.autounlock_prompt1), strPrompt1, true);
			        BlUtils.ringProgressDialog.setCancelable(true);
			        BlUtils.ringProgressDialog.setCanceledOnTouchOutside(true);
			        BlUtils.ringProgressDialog.setOnCancelListener(new OnCancelListener() {
			            @Override
			            public void onCancel(DialogInterface dialog) {
			            	Log.e("inside on cancel", "Cancel Called");
			            	BlUtils.btAutoUnlockRun = false;
			            	Toast.makeText(getActivity(), getResources().getString(R.string.cancel_auto_unlock), Toast.LENGTH_LONG).show();
			            	BlUtils.btAdapt.cancelDiscovery();
			            }
			        });
					IntentFilter intent = new IntentFilter();
					intent.addAction(BluetoothDevice.ACTION_FOUND); 
			        intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			        intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			        getActivity().registerReceiver(searchDevices, intent);
					BlUtils.btAdapt.startDiscovery();
					btEdrAutoUnlockTrigger = false;
			        new Thread(new Runnable(){
	    				@Override
	    				public void run() {
	    					EdrAutoUnlockThread();
	    				}
	    			}).start();
				}
				Log.i("LeftFragment", "###AutoUnlock_onClick###End");
			}
		}).setLockButton(new OnClickListener() {
			
			// Lock connects straight to the stored MAC without scanning: BLE through
			// BlUtils.exeLeLock, classic through exec_EdrLock, each on its own thread because both
			// block while connecting.
			@Override
			public void onClick(View v) {
				Log.i("LeftFragment", "###Lock_onClick###Begin");
				dialog.dismiss();
				BlUtils.clrLongMenuFlag();
				manager.selectTvList();
				manager.setCurrentTv(manager.getTvList().get(selectPosition));
				MainActivity.contentFrag = (ContentFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.content);
				MainActivity.contentFrag.updateContentView(manager.getCurrentTv());
				if (tv.getIsBLE() == 1) {
					Log.e("LeftFragment", "BLE Lock");
					new Thread(new Runnable(){
	    				@Override
	    				public void run() {
	    					BlUtils.exeLeLock(getActivity(), tv);
	    				}
	    			}).start();
				} else {
					Log.e("LeftFragment", "EDR Lock");
					new Thread(new Runnable(){
	    				@Override
	    				public void run() {
	    					exec_EdrLock(getActivity());
	    				}
	    			}).start();
				}
				Log.i("LeftFragment", "###Lock_onClick###End");
			}
		}).setAutoUnlock2Button(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mirrors auto-unlock but calls exeLeAutounlock2 for BLE and EdrAutoUnlock2Thread,
				// which sends runUnlock2CMD, for classic Bluetooth.
				Log.i("LeftFragment", "###AutoUnlock2_onClick###Begin");
				dialog.dismiss();
				BlUtils.clrLongMenuFlag();
				manager.selectTvList();
				manager.setCurrentTv(manager.getTvList().get(selectPosition));
				MainActivity.contentFrag = (ContentFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.content);
				MainActivity.contentFrag.updateContentView(manager.getCurrentTv());
				if (tv.getIsBLE() == 1) {
					Log.e("LeftFragment", "BLE Gerson AutoUnlock");
					new Thread(new Runnable(){
	    				@Override
	    				public void run() {
	    					BlUtils.exeLeAutounlock2(getActivity(), tv, 85);
	    				}
	    			}).start();
				} else {
					Log.e("LeftFragment", "EDR Gerson AutoUnlock");
					btDiscoveryFlag = true;
			    	BlUtils.btAutoUnlockRun = true;
			        BlUtils.btAdapt = BluetoothAdapter.getDefaultAdapter();
			        if (BlUtils.btAdapt.getState() == BluetoothAdapter.STATE_OFF) {
			        	BlUtils.btAdapt.enable(); //開啟藍芽開關
			        }
			        if (BlUtils.isBTConnected) {
		    			ContentFragment.offLine(getActivity());
			    		BlUtils.btToyThread.cancel();
					}
			        strPromptA = getResources().getString(R.string.autounlock_prompt2);
			        strPromptB = getResources().getString(R.string.autounlock_prompt3);
			        strPrompt1 = strPromptA + "\n" + strPromptB + "\n";
			        BlUtils.ringProgressDialog = ProgressDialog.show(getActivity(), getResources().getString(R.string.autounlock_prompt1), strPrompt1, true);
			        BlUtils.ringProgressDialog.setCancelable(true);
			        BlUtils.ringProgressDialog.setCanceledOnTouchOutside(true);
			        BlUtils.ringProgressDialog.setOnCancelListener(new OnCancelListener() {
			            @Override
			            public void onCancel(DialogInterface dialog) {
			            	Log.e("inside on cancel", "Cancel Called");
			            	BlUtils.btAutoUnlockRun = false;
			            	Toast.makeText(getActivity(), getResources().getString(R.string.cancel_auto_unlock), Toast.LENGTH_LONG).show();
			            	BlUtils.btAdapt.cancelDiscovery();
			            }
			        });
					IntentFilter intent = new IntentFilter();
					intent.addAction(BluetoothDevice.ACTION_FOUND); 
			        intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			        intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			        getActivity().registerReceiver(searchDevices, intent);
					BlUtils.btAdapt.startDiscovery();
					btEdrAutoUnlockTrigger = false;
			        new Thread(new Runnable(){
	    				@Override
	    				public void run() {
	    					EdrAutoUnlock2Thread();
	    				}
	    			}).start();
				}
				Log.i("LeftFragment", "###AutoUnlock2_onClick###End");
			}
		}).setAutoModeButton(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("LeftFragment", "###AutoMode_onClick###Begin");
				dialog.dismiss();
				BlUtils.clrLongMenuFlag();
				manager.selectTvList();
				manager.setCurrentTv(manager.getTvList().get(selectPosition));
				MainActivity.contentFrag = (ContentFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.content);
				MainActivity.contentFrag.updateContentView(manager.getCurrentTv());
				// A partial wake lock keeps the CPU running while auto mode loops with the screen
				// off; it is released only by the auto-mode progress dialogs' cancel listeners.
				pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
		    	wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "valsavo");
		    	wakeLock.acquire();
		        new Thread(new Runnable(){
    				@Override
    				public void run() {
    					// Registers searchDevices and raises isRunAutoMode before the loop starts;
    					// the cancel listeners unregister the receiver only while isRunAutoMode is
    					// still true, so the flag and the registration must change together.
    					IntentFilter intent = new IntentFilter();
    					intent.addAction(BluetoothDevice.ACTION_FOUND); 
	        			intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
	        			intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
	        			getActivity().registerReceiver(searchDevices, intent);
	        			BlUtils.isRunAutoMode = true;
	        			if (tv.getIsBLE() == 1) {
	        				runLeAutoModeMainThread();
	        			} else {
	        				runEdrAutoModeMainThread();
	        			}
    				}
    			}).start();
				Log.i("LeftFragment", "###AutoMode_onClick###End");
			}
		}).setEditButton(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (tv != null) {
					Intent i = new Intent();
					i.setClass(getActivity(), AddTVActivity.class);
					i.putExtra("tv", tv);
					startActivityForResult(i, 0);
					getActivity().overridePendingTransition(R.anim.push_up_in,R.anim.push_up_out);
				} else {
					Toast.makeText(getActivity(), getResources().getString(R.string.no_choose_control), Toast.LENGTH_SHORT).show();
				}
				dialog.dismiss();
				BlUtils.clrLongMenuFlag();
			}
		}).setDeleteButton(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i("", "test111");
				confirmDialog = new CommonDialog(getActivity(), R.style.MyDialog);
				confirmDialog.setContentView(R.layout.common_dialog);
				confirmDialog.setCancelable(true);
				confirmDialog.setMessage(getActivity().getResources().getString(R.string.quest_del));
				confirmDialog.setPositiveButton(getActivity().getResources().getString(R.string.delete), new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Log.i("Dialog", "Confirm Click");
						TVUtils.newInstance(getActivity()).delete(tv);
						KeyUtils.newInstance(getActivity()).deletByParams(tv.getId());
						UserUtils.newInstance(getActivity()).deleteUserByTvId(tv.getId());
						manager.selectTvList();
						adapter.setSelectedIndex(-1);
						adapter.notifyDataSetChanged();
						confirmDialog.dismiss();	
					}
				}).setNegativeButton(getActivity().getResources().getString(R.string.cancel), new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Log.e("Dialog", "Cancel Click");
						confirmDialog.dismiss();
					}
				});
				dialog.dismiss();
				BlUtils.clrLongMenuFlag();
				confirmDialog.show();
			}
		}).setStatusButton(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				BlUtils.clrLongMenuFlag();
				Intent i = new Intent();
				i.setClass(getActivity(), StatusActivity.class);
				i.putExtra("tv", selTv);
				startActivity(i);
				getActivity().overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
			}
		}).setCancelButton(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				BlUtils.clrLongMenuFlag();
			}
		}).show();
	}
	
	/**
	 * Same wiring as showEditDialogRollingdoor on LeftEditGersonDialog.
	 */
	private void showEditDialogGerson (final Television tv) {
		selTv = tv;
		final LeftEditGersonDialog dialog = new LeftEditGersonDialog(getActivity(), R.style.MyDialog);
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				BlUtils.clrLongMenuFlag();
			}
		});
		dialog.setAutoUnlockButton(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("LeftFragment", "###AutoUnlock_onClick###Begin");
				dialog.dismiss();
				BlUtils.clrLongMenuFlag();
				manager.selectTvList();
				manager.setCurrentTv(manager.getTvList().get(selectPosition));
				MainActivity.contentFrag = (ContentFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.content);
				// Refreshes the content view with tv itself rather than with the reloaded current
				// record.
				MainActivity.contentFrag.updateContentView(tv);
				if (tv.getIsBLE() == 1) {
					Log.e("LeftFragment", "BLE Gerson AutoUnlock");
					new Thread(new Runnable(){
	    				@Override
	    				public void run() {
	    					BlUtils.exeLeAutounlock(getActivity(), tv, 85);
	    				}
	    			}).start();
				} else {
					Log.e("LeftFragment", "EDR Gerson AutoUnlock");
					btDiscoveryFlag = true;
			    	BlUtils.btAutoUnlockRun = true;
			        BlUtils.btAdapt = BluetoothAdapter.getDefaultAdapter();
			        if (BlUtils.btAdapt.getState() == BluetoothAdapter.STATE_OFF) {
			        	BlUtils.btAdapt.enable(); //開啟藍芽開關
			        }
			        if (BlUtils.isBTConnected) {
		    			ContentFragment.offLine(getActivity());
			    		BlUtils.btToyThread.cancel();
					}
			        strPromptA = getResources().getString(R.string.autounlock_prompt2);
			        strPromptB = getResources().getString(R.string.autounlock_prompt3);
			        strPrompt1 = strPromptA + "\n" + strPromptB + "\n";
			        BlUtils.ringProgressDialog = ProgressDialog.show(getActivity(), getResources().getString(R.string.autounlock_prompt1), strPrompt1, true);
			        BlUtils.ringProgressDialog.setCancelable(true);
			        BlUtils.ringProgressDialog.setCanceledOnTouchOutside(true);
			        BlUtils.ringProgressDialog.setOnCancelListener(new OnCancelListener() {
			            @Override
			            public void onCancel(DialogInterface dialog) {
			            	Log.e("inside on cancel", "Cancel Called");
			            	BlUtils.btAutoUnlockRun = false;
			            	Toast.makeText(getActivity(), getResources().getString(R.string.cancel_auto_unlock), Toast.LENGTH_LONG).show();
			            	BlUtils.btAdapt.cancelDiscovery();
			            }
			        });
					IntentFilter intent = new IntentFilter();
					intent.addAction(BluetoothDevice.ACTION_FOUND); 
			        intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			        intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			        getActivity().registerReceiver(searchDevices, intent);
					BlUtils.btAdapt.startDiscovery();
					btEdrAutoUnlockTrigger = false;
			        new Thread(new Runnable(){
	    				@Override
	    				public void run() {
	    					EdrAutoUnlockThread();
	    				}
	    			}).start();
				}
				Log.i("LeftFragment", "###AutoUnlock_onClick###End");
			}
		}).setEditButton(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (tv != null) {
					Intent i = new Intent();
					i.setClass(getActivity(), AddTVActivity.class);
					i.putExtra("tv", tv);
					startActivityForResult(i, 0);
					getActivity().overridePendingTransition(R.anim.push_up_in,R.anim.push_up_out);
				} else {
					Toast.makeText(getActivity(), getResources().getString(R.string.no_choose_control), Toast.LENGTH_SHORT).show();
				}
				dialog.dismiss();
				BlUtils.clrLongMenuFlag();
			}
		}).setDeleteButton(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i("", "test111");
				confirmDialog = new CommonDialog(getActivity(), R.style.MyDialog);
				confirmDialog.setContentView(R.layout.common_dialog);
				confirmDialog.setCancelable(true);
				confirmDialog.setMessage(getActivity().getResources().getString(R.string.quest_del));
				confirmDialog.setPositiveButton(getActivity().getResources().getString(R.string.delete), new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Log.i("Dialog", "Confirm Click");
						TVUtils.newInstance(getActivity()).delete(tv);
						KeyUtils.newInstance(getActivity()).deletByParams(tv.getId());
						UserUtils.newInstance(getActivity()).deleteUserByTvId(tv.getId());
						manager.selectTvList();
						adapter.setSelectedIndex(-1);
						adapter.notifyDataSetChanged();
						confirmDialog.dismiss();	
					}
				}).setNegativeButton(getActivity().getResources().getString(R.string.cancel), new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Log.e("Dialog", "Cancel Click");
						confirmDialog.dismiss();
					}
				});
				dialog.dismiss();
				BlUtils.clrLongMenuFlag();
				confirmDialog.show();
			}
		}).setStatusButton(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				BlUtils.clrLongMenuFlag();
				Intent i = new Intent();
				i.setClass(getActivity(), StatusActivity.class);
				i.putExtra("tv", selTv);
				startActivity(i);
				getActivity().overridePendingTransition(R.anim.push_up_in,R.anim.push_up_out);
			}
		}).setCancelButton(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				BlUtils.clrLongMenuFlag();
			}
		}).show();
	}
	
	/**
	 * Fallback for other categories: the rolling-shutter layout with only edit, delete and cancel
	 * wired, and no cancel listener set.
	 */
	private void showEditDialogDefault (final Television tv) {
		selTv = tv;
		final LeftEditRollingdoorDialog dialog = new LeftEditRollingdoorDialog(getActivity(), R.style.MyDialog);
		dialog.setEditButton(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (tv != null) {
					Intent i = new Intent();
					i.setClass(getActivity(), AddTVActivity.class);
					i.putExtra("tv", tv);
					startActivityForResult(i, 0);
					getActivity().overridePendingTransition(R.anim.push_up_in,R.anim.push_up_out);
				} else {
					Toast.makeText(getActivity(), getResources().getString(R.string.no_choose_control), Toast.LENGTH_SHORT).show();
				}
				dialog.dismiss();
				BlUtils.clrLongMenuFlag();
			}
		}).setDeleteButton(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Deletes at once, without a confirmation dialog, then reloads and clears the
				// highlight.
				TVUtils.newInstance(getActivity()).delete(tv);
				KeyUtils.newInstance(getActivity()).deletByParams(tv.getId());
				UserUtils.newInstance(getActivity()).deleteUserByTvId(tv.getId());
				manager.selectTvList();
				adapter.setSelectedIndex(-1);
				adapter.notifyDataSetChanged();
				dialog.dismiss();
				BlUtils.clrLongMenuFlag();
			}
		}).setCancelButton(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				BlUtils.clrLongMenuFlag();
			}
		}).show();
	}
	
	/**
	 * Reads manager.getTvList() live on every call, so callers reload with selectTvList before
	 * notifyDataSetChanged for new or deleted rows to appear.
	 */
	class LeftAdapter extends BaseAdapter {

		private int selectedIndex = -1;

		@Override
		public int getCount() {
			return manager.getTvList().size();
		}

		@Override
		public Object getItem(int position) {
			return manager.getTvList().get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are list positions, so the id passed to the click callbacks equals the position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are recycled through the ViewHolder tag, so every branch below must set both
			// colours and the image, or a recycled row keeps the previous row's look.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView =LayoutInflater.from(getActivity()).inflate(R.layout.left_menu_listview_item, null);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The selected row is inverted, white background with black text, against transparent
			// rows with white text.
			if (selectedIndex == position) {
				convertView.setBackgroundColor(Color.WHITE);
				holder.name.setTextColor(Color.BLACK);
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
				holder.name.setTextColor(Color.WHITE);
			}
			holder.name.setText(manager.getTvList().get(position).getName());
			// getImg() holds either a numeric image index or a file name. A string such as "3"
			// parses and goes through BlUtils.oldToNew to a resource id; anything that fails to
			// parse, such as "front.png" or null, leaves -1 and is loaded from Constants.IMG_PATH
			// plus that name, falling back to gray when no Drawable results.
			int imgId = -1;
			try {
				imgId = Integer.parseInt(manager.getTvList().get(position).getImg());
			} catch (Exception e) {

			}
			if (imgId != -1) {
				imgId = BlUtils.oldToNew(imgId);
				holder.img.setBackgroundResource(imgId);
			} else {
				Drawable
						d = Drawable.createFromPath(Constants.IMG_PATH+ manager.getTvList().get(position).getImg());
				if (d != null) {
					holder.img.setBackgroundDrawable(d);
				} else {
					holder.img.setBackgroundColor(Color.GRAY);
				}
			}
			return convertView;
		}

		public void setSelectedIndex(int selectedIndex) {
			// Persists the index with a synchronous commit before updating the field; -1 means no
			// row.
			SharedPreferences.Editor editor = share.edit();
			editor.putInt("LeftSlectIndex", selectedIndex);
			editor.commit();
			this.selectedIndex = selectedIndex;
		}

	}

	/**
	 * Keeps a row's two child views so getView skips findViewById on recycled rows.
	 */
	static class ViewHolder {
		ImageView img;
		TextView name;
	}

	/**
	 * Implemented by the host to receive the record chosen by a short tap, after the fragment has
	 * already made it the manager's current record.
	 */
	public interface OnLeftListSelectedListener {
		void onLeftListSelected(Television tv);
	}
	
	/**
	 * Drives the classic-Bluetooth search for auto-unlock and auto mode: it watches for the
	 * selected row's MAC, stops the scan once that device is close, and when a scan ends either
	 * rescans or raises btEdrAutoUnlockTrigger for the polling worker.
	 */
	private BroadcastReceiver searchDevices = new BroadcastReceiver() {
		 @Override
		 public void onReceive(Context context, Intent intent) {
			 // Recomposes strPrompt1 on every broadcast, picking auto-mode or auto-unlock wording
			 // by BlUtils.isRunAutoMode.
			 if (BlUtils.isRunAutoMode) {
				strPromptA = getResources().getString(R.string.automode_prompt2);
			    strPromptB = getResources().getString(R.string.automode_prompt3);
			    strPrompt1 = strPromptA + "\n" + strPromptB + "\n";
			 } else {
				strPromptA = getResources().getString(R.string.autounlock_prompt2);
			    strPromptB = getResources().getString(R.string.autounlock_prompt3);
			    strPrompt1 = strPromptA + "\n" + strPromptB + "\n";
			 }
		     String action = intent.getAction();
			 if(action.equals(BluetoothDevice.ACTION_FOUND))                           //搜尋到裝置
		     {
				 BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				 // A missing RSSI defaults to Short.MIN_VALUE, whose magnitude 32768 never passes
				 // the 85 check below.
				 int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
				 intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
				 String bt_name = "["+btDevice.getAddress()+"]"+btDevice.getName()+" => "+rssi+"dBm\n";
				 // Matches the address against the row at selectPosition, so that index must still
				 // point at the target; a device reporting no name is ignored.
				 if (btDevice.getAddress().equals(manager.getTvList().get(selectPosition).getMacAdr())) {
					 if (btDevice.getName() != null) {
						 // Close enough means an absolute RSSI of at most 85: -70 dBm gives 70 and
						 // stops the scan, -90 dBm gives 90 and lets it continue. The dialog
						 // message is refreshed either way.
						 if (Math.abs(rssi) <= 85) {
							 btDiscoveryFlag = false;
							 BlUtils.btAdapt.cancelDiscovery();
						 }
						 BlUtils.ringProgressDialog.setMessage(strPrompt1);
					 }
				 }
			 }
			 else if(action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED))              //開始搜尋
			 {
				 Log.i("LeftFragment", "開始掃瞄");
			 }
			 else if(action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))              //搜尋完嚕
			 {
				 Log.i("LeftFragment", "掃瞄完成");
			     // After a close hit btDiscoveryFlag is false when the scan ends, so this hands
			     // over to the worker; a scan that ended without one simply starts again.
			     if (btDiscoveryFlag) {
			    	 BlUtils.btAdapt.startDiscovery();
			     } else {
			    	 btEdrAutoUnlockTrigger = true;
			     }
			 }
	    }
	};
	
	/**
	 * Runs on its own thread once the auto-unlock button starts discovery. It sleeps 5 ms per pass
	 * and, when searchDevices raises the trigger, runs exec_EdrAutounlock on this thread; 0 ends
	 * the run, a negative code restores the prompt and rescans. The loop also ends when the
	 * dialog's cancel clears btAutoUnlockRun, and both exits unregister searchDevices.
	 */
	void EdrAutoUnlockThread() {      //  Auto-UnLock自動開鎖執行緒
		btEdrAutoUnlockTrigger = false;
		do {
	        try{
				Thread.sleep(5); //每5毫秒偵測一次FLAG
			}
	        catch(InterruptedException e)
			{
				e.printStackTrace();
			}
	        if (btEdrAutoUnlockTrigger) {
	        	handler.post(new Runnable(){
		        	public void run() {
		        		BlUtils.ringProgressDialog.setMessage(getResources().getString(R.string.exec_autounlock));
		        	}
		        });
	        	// Only 0 counts as success; -1 for connect, -2 for authentication and -3 for the
	        	// command all lead to another scan.
	        	if (exec_EdrAutounlock() == 0) {
	        		btEdrAutoUnlockTrigger = false;
	        		BlUtils.btAutoUnlockRun = false;
	        		getActivity().unregisterReceiver(searchDevices);
	        		handler.post(new Runnable(){
			        	public void run() {
			        		BlUtils.ringProgressDialog.dismiss();
			        	}
			        });
	        		return;
	        	} else {
	        		handler.post(new Runnable(){
			        	public void run() {
			        		BlUtils.ringProgressDialog.setMessage(strPrompt1);
			        	}
			        });
	        		// Re-arming btDiscoveryFlag before startDiscovery makes searchDevices keep
	        		// rescanning until the device is heard close again.
	        		btDiscoveryFlag = true;
			    	btEdrAutoUnlockTrigger = false;
			    	BlUtils.btAdapt.startDiscovery();
	        	}
	        }
		} while(BlUtils.btAutoUnlockRun);
		btEdrAutoUnlockTrigger = false;
		BlUtils.btAutoUnlockRun = false;
		getActivity().unregisterReceiver(searchDevices);
	}
	
	/**
	 * Same as EdrAutoUnlockThread except that each attempt runs exec_EdrAutounlock2.
	 */
	void EdrAutoUnlock2Thread() {      //  Auto-UnLock自動開鎖執行緒
		btEdrAutoUnlockTrigger = false;
		do {
	        try{
				Thread.sleep(5); //每5毫秒偵測一次FLAG
			}
	        catch(InterruptedException e)
			{
				e.printStackTrace();
			}
	        if (btEdrAutoUnlockTrigger) {
	        	handler.post(new Runnable(){
		        	public void run() {
		        		BlUtils.ringProgressDialog.setMessage(getResources().getString(R.string.exec_autounlock));
		        	}
		        });
	        	if (exec_EdrAutounlock2() == 0) {
	        		btEdrAutoUnlockTrigger = false;
	        		BlUtils.btAutoUnlockRun = false;
	        		getActivity().unregisterReceiver(searchDevices);
	        		handler.post(new Runnable(){
			        	public void run() {
			        		BlUtils.ringProgressDialog.dismiss();
			        	}
			        });
	        		return;
	        	} else {
	        		handler.post(new Runnable(){
			        	public void run() {
			        		BlUtils.ringProgressDialog.setMessage(strPrompt1);
			        	}
			        });
	        		btDiscoveryFlag = true;
			    	btEdrAutoUnlockTrigger = false;
			    	BlUtils.btAdapt.startDiscovery();
	        	}
	        }
		} while(BlUtils.btAutoUnlockRun);
		btEdrAutoUnlockTrigger = false;
		BlUtils.btAutoUnlockRun = false;
		getActivity().unregisterReceiver(searchDevices);
	}
	
	/**
	 * Waits on btEdrAutoUnlockTrigger like the auto-unlock loop, then beeps, vibrates once for 500
	 * ms, sets btAutoUnlockRun and runs EdrAutoModeMainThreadB on this thread; if the run flag
	 * clears first it unregisters searchDevices and returns.
	 */
	void EdrAutoModeMainThreadA() {
		Log.i("EdrAutoModeMainThreadA", "Begin");
		btEdrAutoUnlockTrigger = false;
		do {
	        try{
				Thread.sleep(5); //每5毫秒偵測一次FLAG
			}
	        catch(InterruptedException e)
			{
				e.printStackTrace();
			}
	        if (btEdrAutoUnlockTrigger) {
	        	new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 85).startTone(ToneGenerator.TONE_PROP_BEEP);
	        	Vibrator vibe = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
				long[] pattern = {0, 500};
				vibe.vibrate(pattern, -1);
	        	BlUtils.btAutoUnlockRun = true;
	        	EdrAutoModeMainThreadB();
	        	Log.i("EdrAutoModeMainThreadA", "End");
	        	return;
	        }
		} while(BlUtils.btAutoUnlockRun);
		btEdrAutoUnlockTrigger = false;
		BlUtils.btAutoUnlockRun = false;
		getActivity().unregisterReceiver(searchDevices);
		Log.i("EdrAutoModeMainThreadA", "End");
	}
	
	/**
	 * LE auto-mode loop, run on a worker thread by runLeAutoModeMainThread. It waits for a usable
	 * RSSI, connects with a 5000 ms timeout, then switches stages by signal until auto mode is
	 * cancelled or five pings fail, and after a loss or a failed connect starts itself again on a
	 * fresh thread.
	 */
	void LeAutoModeMainThread() {
		Log.i("LeAutoModeMainThreadA", "Begin");
		int leRssi;
		leRssi = BlUtils.waitLeLessRssi(getActivity(), selTv, 85);
		// Keeps waiting while the value is below -85: -90 waits again, -80 moves on to connect.
		// Cancelling auto mode also ends the wait, and the check after it returns without
		// connecting.
		while(leRssi < -85 && BlUtils.isRunAutoMode) {
			leRssi = BlUtils.waitLeLessRssi(getActivity(), selTv, 85);
		}
		if (!BlUtils.isRunAutoMode) {
			return;
		}
		handler.post(new Runnable(){
	        public void run() {
	        	ContentFragment.TryConnectLine();
	        }
	    });
		// 0 means connected; the session thread is bound to the record's category and started
		// before any command is sent.
		if (BlUtils.ConnectLeBYbtDevWithTimeout(getActivity(), 5000) == 0) {
			BlUtils.ThreadBindSock(selTv.getCategory());
			BlUtils.btToyThread.start();
			handler.post(new Runnable(){
		        public void run() {
		        	ContentFragment.onLine(getActivity());
		        	ToastUtils.makeText(getResources().getString(R.string.ble_connect_success), getActivity());
		        }
		    });
			autoModeStage = 0;
			// Loops while auto mode is off, so the first branch can run the shutdown, or while
			// r5PingOK500ms succeeds; with auto mode on and five failed pings it falls out to the
			// loss handling. The || short-circuits, so no ping is sent once auto mode is off.
			while (!BlUtils.isRunAutoMode || r5PingOK500ms() == 0) {
				if (!BlUtils.isRunAutoMode) {
					// If the last r5ITDCL500ms call left it on, the 0, 0 form is sent before
					// disconnecting, but only while BlUtils.mLeConnected holds.
					if(isITDCL_On && BlUtils.mLeConnected) {
						if (BlUtils.btToyThread.transfer.r5ITDCL500ms(selTv.getCategory(), 0, 0) != 0) {
							isITDCL_On = false;
							handler.post(new Runnable(){
		                        public void run() {
		                        	Toast.makeText(getActivity(), getResources().getString(R.string.command_write_failed), Toast.LENGTH_SHORT).show();
		                        }
		                    });
						}
					}
					BlUtils.btToyThread.cancelNoDCW();
					handler.post(new Runnable(){
		                public void run() {
		    				BlUtils.ringProgressDialog.dismiss();
		    				ContentFragment.offLine(getActivity());
		                	Toast.makeText(getActivity(), getResources().getString(R.string.disconnected), Toast.LENGTH_SHORT).show();
		                }
		            });
					return;
				}
				// Stages 0 and 1 unlock once RSSB rises above -74: -70 starts authentication,
				// r5ITDCL500ms with 2000 and 500, then the unlock command. A failed step shows a
				// toast and leaves the stage as is, so the next pass retries from authentication.
				if (autoModeStage == 0 || autoModeStage == 1) {
					if (BlUtils.btToyThread.transfer.getRSSB() > -74) {
						if (BlUtils.btToyThread.transfer.r5Authentication500ms(selTv.getAccountIdx(), selTv.getAccountPassWD()) != 0) {
							Log.i("exec_autounlock", "藍芽命令寫入失敗");
							handler.post(new Runnable(){
		                        public void run() {
		                        	Toast.makeText(getActivity(), getResources().getString(R.string.command_write_failed), Toast.LENGTH_SHORT).show();
		                        }
		                    });
						} else {
							if (BlUtils.btToyThread.transfer.r5ITDCL500ms(selTv.getCategory(), 2000, 500) != 0) {
								Log.i("exec_autounlock", "藍芽命令寫入失敗");
								handler.post(new Runnable(){
			                        public void run() {
			                        	Toast.makeText(getActivity(), getResources().getString(R.string.command_write_failed), Toast.LENGTH_SHORT).show();
			                        }
			                    });
							} else {
								isITDCL_On = true;
								if (BlUtils.runR5AutounlockCMD500ms(selTv) != 0) {
									Log.i("exec_autounlock", "藍芽命令寫入失敗");
									handler.post(new Runnable(){
		                                public void run() {
		                                	Toast.makeText(getActivity(), getResources().getString(R.string.command_write_failed), Toast.LENGTH_SHORT).show();
		                                }
		                            });
								} else {
									// Success plays a tone, vibrates twice for 500 ms with a 500
									// ms gap, marks the dialog as unlocked and moves to stage 2.
									new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 85).startTone(ToneGenerator.TONE_PROP_BEEP2);
									Vibrator vibe = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
									long[] pattern = {0, 500, 500, 500};
									vibe.vibrate(pattern, -1);
									strPromptA = getResources().getString(R.string.automode_prompt2);
									strPromptB = getResources().getString(R.string.automode_prompt3);
									strPromptC = getResources().getString(R.string.already_unlock);
							        strPrompt1 = strPromptA + "\n" + strPromptB + "\n[" + strPromptC + "]\n";
									handler.post(new Runnable(){
				                        public void run() {
				                        	BlUtils.ringProgressDialog.setMessage(strPrompt1);
											Toast.makeText(getActivity(), getResources().getString(R.string.auto_unlock_success), Toast.LENGTH_SHORT).show();
				                        }
				                    });
									autoModeStage = 2;
								}
							}
						}
					}
				}
				else if (autoModeStage == 2) {
					// Stage 2 locks once RSSB falls below -85 while staying above BlUtils.NO_RSSI.
					// Between -85 and -74 neither stage acts, so a signal near one bound does not
					// flip the lock back and forth: -80 does nothing, -90 locks.
					int leSetrssi = BlUtils.btToyThread.transfer.getRSSB();
					if (leSetrssi < -85 && leSetrssi > BlUtils.NO_RSSI) {
						new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 85).startTone(ToneGenerator.TONE_PROP_BEEP);
						Vibrator vibe = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
						long[] pattern = {0, 500};
						vibe.vibrate(pattern, -1);
						if (BlUtils.btToyThread.transfer.r5Authentication500ms(selTv.getAccountIdx(), selTv.getAccountPassWD()) != 0) {
							Log.i("exec_autounlock", "藍芽命令寫入失敗");
							handler.post(new Runnable(){
		                        public void run() {
		                        	Toast.makeText(getActivity(), getResources().getString(R.string.command_write_failed), Toast.LENGTH_SHORT).show();
		                        }
		                    });
						} else {
							if (BlUtils.btToyThread.transfer.r5ITDCL500ms(selTv.getCategory(), 2000, 0) != 0) {
								Log.i("exec_autounlock", "藍芽命令寫入失敗");
								handler.post(new Runnable(){
			                        public void run() {
			                        	Toast.makeText(getActivity(), getResources().getString(R.string.command_write_failed), Toast.LENGTH_SHORT).show();
			                        }
			                    });
								// A failed r5ITDCL500ms skips the lock command and returns to the
								// loop head, which pings first and then retries this stage.
								continue;
							}
							isITDCL_On = false;
							if (BlUtils.runR5LockCMD500ms(selTv) != 0) {
								Log.i("exec_autounlock", "藍芽命令寫入失敗");
								handler.post(new Runnable(){
			                        public void run() {
			                        	Toast.makeText(getActivity(), getResources().getString(R.string.command_write_failed), Toast.LENGTH_SHORT).show();
			                        }
			                    });
							} else {
								strPromptA = getResources().getString(R.string.automode_prompt2);
								strPromptB = getResources().getString(R.string.automode_prompt3);
								strPromptC = getResources().getString(R.string.already_lock);
						        strPrompt1 = strPromptA + "\n" + strPromptB + "\n[" + strPromptC + "]\n";
								handler.post(new Runnable(){
			                        public void run() {
			                        	BlUtils.ringProgressDialog.setMessage(strPrompt1);
										Toast.makeText(getActivity(), getResources().getString(R.string.lock_success), Toast.LENGTH_SHORT).show();
			                        }
			                    });
								// After a lock the loop returns to stage 1, so the next strong
								// signal unlocks again.
								autoModeStage = 1;
							}
						}
					}
				}
			}
			// Reached only when pings fail with auto mode on: the session drops, the dialog
			// closes, the loss is reported, and a new thread restarts the cycle with a fresh
			// progress dialog.
			BlUtils.btToyThread.cancelNoDCW();
			handler.post(new Runnable(){
                public void run() {
    				BlUtils.ringProgressDialog.dismiss();
    				ContentFragment.offLine(getActivity());
                	Toast.makeText(getActivity(), getResources().getString(R.string.device_loss), Toast.LENGTH_SHORT).show();
                }
            });
			if (BlUtils.isRunAutoMode) {
				new Thread(new Runnable(){
    				@Override
    				public void run() {
    					runLeAutoModeMainThread();
    				}
    			}).start();
			}
			Log.i("LeAutoModeMainThreadA", "End");
		} else if (BlUtils.isRunAutoMode) {
			new Thread(new Runnable(){
				@Override
				public void run() {
					runLeAutoModeMainThread();
				}
			}).start();
			Log.e("LeAutoModeMainThreadA", "connect failed");
		}
	}
	
	/**
	 * Up to five Ping500 attempts, each made only while auto mode is on; the first success returns
	 * 0. Fail, fail, succeed returns 0 after three pings; five failures, or auto mode turning off
	 * between attempts, return -1.
	 */
	int r5PingOK500ms() {
		if (BlUtils.isRunAutoMode) {
			if (BlUtils.btToyThread.transfer.Ping500() == 0) {	
				return 0;
			} else {
				if (BlUtils.isRunAutoMode) {
					if (BlUtils.btToyThread.transfer.Ping500() == 0) {	
						return 0;
					} else {
						if (BlUtils.isRunAutoMode) {
							if (BlUtils.btToyThread.transfer.Ping500() == 0) {	
								return 0;
							} else {
								if (BlUtils.isRunAutoMode) {
									if (BlUtils.btToyThread.transfer.Ping500() == 0) {	
										return 0;
									} else {
										if (BlUtils.isRunAutoMode) {
											if (BlUtils.btToyThread.transfer.Ping500() == 0) {	
												return 0;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return -1;
	}
	
	/**
	 * Classic-Bluetooth auto-mode loop, started on a worker thread by runEdrAutoModeMainThread. It
	 * drops any open session, retries edrConnect until it succeeds or auto mode is cancelled,
	 * authenticates once, then switches stages by RSSE until auto mode stops or five pings fail.
	 */
	void EdrAutoModeMainThreadB () {
		isITDCL_On = false;
		int edrSetrssi = Integer.MIN_VALUE;
		if (BlUtils.isBTConnected) {
			BlUtils.btToyThread.cancel();
			handler.post(new Runnable(){
                public void run() {
                	ContentFragment.offLine(getActivity());
                }
			});
		}
		// edrConnect is retried back to back with no pause; cancelling auto mode is the only exit
		// before a connection.
		while(edrConnect() != 0) {
			if(!BlUtils.isRunAutoMode) {
				return;
			}
		}
		new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 85).startTone(ToneGenerator.TONE_PROP_BEEP);
		Vibrator vibe = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		long[] pattern = {0, 500};
		vibe.vibrate(pattern, -1);
		// Raised before binding so other paths that check isBTConnected see an open session.
		BlUtils.isBTConnected = true;
	    BlUtils.ThreadBindSock(selTv.getCategory());  //建立APP執行緒BlThread物件
	    BlUtils.btToyThread.start();
		Log.i("exec_autounlock", "連接成功...");
		Log.e("test", "連接成功...");
		if (BlUtils.btToyThread.transfer.r5Authentication500ms(selTv.getAccountIdx(), selTv.getAccountPassWD()) == 0) {
			handler.post(new Runnable(){
	            public void run() {
	            	ContentFragment.onLine(getActivity());
	            }
	        });
			autoModeStage = 1;
			// Same loop rule as the LE version: stays in while auto mode is off so the first
			// branch can shut down, or while a ping succeeds.
			while (!BlUtils.isRunAutoMode || r5PingOK500ms() == 0) {
				if (!BlUtils.isRunAutoMode) {
					if(isITDCL_On && BlUtils.isBTConnected) {
						if (BlUtils.btToyThread.transfer.r5ITDCL500ms(selTv.getCategory(), 0, 0) != 0) {
							isITDCL_On = false;
							handler.post(new Runnable(){
		                        public void run() {
		                        	Toast.makeText(getActivity(), getResources().getString(R.string.command_write_failed), Toast.LENGTH_SHORT).show();
		                        }
		                    });
						}
					}
					BlUtils.btToyThread.cancelNoDCW();
					handler.post(new Runnable(){
		                public void run() {
		    				BlUtils.ringProgressDialog.dismiss();
		    				ContentFragment.offLine(getActivity());
		                	Toast.makeText(getActivity(), getResources().getString(R.string.disconnected), Toast.LENGTH_SHORT).show();
		                }
		            });
					return;
				}
				// Stage 1 unlocks when RSSE is above -12: -10 starts authentication, r5ITDCL500ms
				// with 2000 and 500, and the unlock command, then moves to stage 2. Failures toast
				// and stay in stage 1.
				if (autoModeStage == 1) {
					edrSetrssi = BlUtils.btToyThread.transfer.getRSSE();
					if (edrSetrssi > -12) {
						if (BlUtils.btToyThread.transfer.r5Authentication500ms(selTv.getAccountIdx(), selTv.getAccountPassWD()) != 0) {
							handler.post(new Runnable(){
		                        public void run() {
		                        	Toast.makeText(getActivity(), getResources().getString(R.string.command_write_failed), Toast.LENGTH_SHORT).show();
		                        }
		                    });
						}  else {
							if (BlUtils.btToyThread.transfer.r5ITDCL500ms(selTv.getCategory(), 2000, 500) != 0) {
								handler.post(new Runnable(){
			                        public void run() {
			                        	Toast.makeText(getActivity(), getResources().getString(R.string.command_write_failed), Toast.LENGTH_SHORT).show();
			                        }
			                    });
							} else {
								isITDCL_On = true;
								if (BlUtils.runR5AutounlockCMD500ms(selTv) != 0) {
									handler.post(new Runnable(){
				                        public void run() {
				                        	Toast.makeText(getActivity(), getResources().getString(R.string.command_write_failed), Toast.LENGTH_SHORT).show();
				                        }
				                    });
								} else {
									new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 85).startTone(ToneGenerator.TONE_PROP_BEEP2);
									Vibrator vibe1 = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
									long[] pattern1 = {0, 500, 500, 500};
									vibe1.vibrate(pattern1, -1);
									strPromptA = getResources().getString(R.string.automode_prompt2);
									strPromptB = getResources().getString(R.string.automode_prompt3);
									strPromptC = getResources().getString(R.string.already_unlock);
							        strPrompt1 = strPromptA + "\n" + strPromptB + "\n[" + strPromptC + "]\n";
									handler.post(new Runnable(){
				                        public void run() {
				                        	BlUtils.ringProgressDialog.setMessage(strPrompt1);
											Toast.makeText(getActivity(), getResources().getString(R.string.auto_unlock_success), Toast.LENGTH_SHORT).show();
				                        }
				                    });
									autoModeStage = 2;
								}
							}
						}
					}
				}
				else if (autoModeStage == 2) {
					// Stage 2 locks when RSSE drops below -25 while staying above NO_RSSI; between
					// -25 and -12 nothing changes, so -20 holds and -30 locks. Here the lock
					// command goes first and authentication with r5ITDCL500ms follows; their
					// failures only toast, and the stage still returns to 1.
					edrSetrssi = BlUtils.btToyThread.transfer.getRSSE();
					if (edrSetrssi < -25 && edrSetrssi > BlUtils.NO_RSSI) {
						if (BlUtils.runR5LockCMD500ms(selTv) != 0) {
							handler.post(new Runnable(){
			                    public void run() {
			                        Toast.makeText(getActivity(), getResources().getString(R.string.command_write_failed), Toast.LENGTH_SHORT).show();
			                    }
			                });
						} else {
							new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 85).startTone(ToneGenerator.TONE_PROP_BEEP);
							Vibrator vibe1 = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
							long[] pattern1 = {0, 500};
							vibe1.vibrate(pattern1, -1);
							if (BlUtils.btToyThread.transfer.r5Authentication500ms(selTv.getAccountIdx(), selTv.getAccountPassWD()) != 0) {
								handler.post(new Runnable(){
			                        public void run() {
			                        	Toast.makeText(getActivity(), getResources().getString(R.string.command_write_failed), Toast.LENGTH_SHORT).show();
			                        }
			                    });
							} else {
								isITDCL_On = true;
								if (BlUtils.btToyThread.transfer.r5ITDCL500ms(selTv.getCategory(), 2000, 0) != 0 ) {
									handler.post(new Runnable(){
				                        public void run() {
				                        	Toast.makeText(getActivity(), getResources().getString(R.string.command_write_failed), Toast.LENGTH_SHORT).show();
				                        }
				                    });
								}	
							}
							strPromptA = getResources().getString(R.string.automode_prompt2);
							strPromptB = getResources().getString(R.string.automode_prompt3);
							strPromptC = getResources().getString(R.string.already_lock);
					        strPrompt1 = strPromptA + "\n" + strPromptB + "\n[" + strPromptC + "]\n";
							handler.post(new Runnable(){
		                        public void run() {
		                        	BlUtils.ringProgressDialog.setMessage(strPrompt1);
									Toast.makeText(getActivity(), getResources().getString(R.string.lock_success), Toast.LENGTH_SHORT).show();
		                        }
		                    });
							autoModeStage = 1;
						}
					}
				}
			}
			// Loss path: drop the session, close the dialog, report the loss, and restart through
			// runEdrAutoModeMainThread while auto mode is still on.
			BlUtils.btToyThread.cancelNoDCW();
			handler.post(new Runnable(){
                public void run() {
    				BlUtils.ringProgressDialog.dismiss();
    				ContentFragment.offLine(getActivity());
                	Toast.makeText(getActivity(), getResources().getString(R.string.device_loss), Toast.LENGTH_SHORT).show();
                }
            });
			if (BlUtils.isRunAutoMode) {
				new Thread(new Runnable(){
    				@Override
    				public void run() {
    					runEdrAutoModeMainThread();
    				}
    			}).start();
			}
		} else {
			// Authentication failed: a new thread tears the session down, reports it, and calls
			// runEdrAutoModeMainThread, which this path does not gate on isRunAutoMode.
			new Thread(new Runnable(){
				@Override
				public void run() {
					Log.e("exec_autounlock", "認證失敗並斷線");
					BlUtils.btToyThread.cancelNoDCW();
					handler.post(new Runnable(){
		                public void run() {
		    				BlUtils.ringProgressDialog.dismiss();
		    				ContentFragment.offLine(getActivity());
		                	Toast.makeText(getActivity(), getResources().getString(R.string.authentication_failed), Toast.LENGTH_SHORT).show();
		                }
		            });
					runEdrAutoModeMainThread();
				}
			}).start();
		}
	}
	
	/**
	 * Prepares one EDR auto-mode cycle and runs EdrAutoModeMainThreadB on a new thread. It is
	 * called from a worker thread at start and after each loss, so the progress dialog is created
	 * through handler instead of directly.
	 */
	void runEdrAutoModeMainThread() {
		btDiscoveryFlag = true;
    	BlUtils.btAutoUnlockRun = true;
        if (BlUtils.isBTConnected) {
			handler.post(new Runnable(){
                public void run() {
                	ContentFragment.offLine(getActivity());
                }
			});
    		BlUtils.btToyThread.cancel();
		}
        strPromptA = getResources().getString(R.string.automode_prompt2);
        strPromptB = getResources().getString(R.string.automode_prompt3);
        strPrompt1 = strPromptA + "\n" + strPromptB + "\n";
        handler.post(new Runnable(){
            public void run() {
		        // Each cycle replaces BlUtils.ringProgressDialog with a new dialog, which the
		        // loop's exit paths dismiss.
		        BlUtils.ringProgressDialog = ProgressDialog.show(getActivity(), getResources().getString(R.string.automode_prompt1), strPrompt1, true);
		        BlUtils.ringProgressDialog.setCancelable(true);
		        BlUtils.ringProgressDialog.setCanceledOnTouchOutside(true);
		        BlUtils.ringProgressDialog.setOnCancelListener(new OnCancelListener() {
		            @Override
		            public void onCancel(DialogInterface dialog) {
		            	Log.e("inside on cancel", "Cancel Called");
		            	if (BlUtils.isRunAutoMode) { // the receiver registered when auto mode started
		            		getActivity().unregisterReceiver(searchDevices);
		            	}
		            	// Clearing both flags sends the running loop into its shutdown branch;
		            	// releasing the wake lock taken by the auto-mode button happens only in
		            	// these cancel listeners.
		            	BlUtils.isRunAutoMode = false;
		            	BlUtils.btAutoUnlockRun = false;
		            	Toast.makeText(getActivity(), getResources().getString(R.string.cancel_automode), Toast.LENGTH_LONG).show();
		            	if(wakeLock != null) {
		            		wakeLock.release();
		            		wakeLock = null;
		            	}
		            }
		        });
            }
        });
        new Thread(new Runnable(){
			@Override
			public void run() {
				EdrAutoModeMainThreadB();
			}
		}).start();
	}
	
	/**
	 * LE counterpart of runEdrAutoModeMainThread: shows the auto-mode dialog through handler and
	 * runs LeAutoModeMainThread on a new thread, without dropping an open session first.
	 */
	void runLeAutoModeMainThread() {
		BlUtils.btAutoUnlockRun = true;
		strPromptA = getResources().getString(R.string.automode_prompt2);
        strPromptB = getResources().getString(R.string.automode_prompt3);
        strPrompt1 = strPromptA + "\n" + strPromptB + "\n";
        handler.post(new Runnable(){
            public void run() {
		        BlUtils.ringProgressDialog = ProgressDialog.show(getActivity(), getResources().getString(R.string.automode_prompt1), strPrompt1, true);
		        BlUtils.ringProgressDialog.setCancelable(true);
		        BlUtils.ringProgressDialog.setCanceledOnTouchOutside(true);
		        BlUtils.ringProgressDialog.setOnCancelListener(new OnCancelListener() {
		            @Override
		            public void onCancel(DialogInterface dialog) {
		            	Log.e("inside on cancel", "Cancel Called");
		            	if (BlUtils.isRunAutoMode) { // the receiver registered when auto mode started
		            		getActivity().unregisterReceiver(searchDevices);
		            	}
		            	BlUtils.isRunAutoMode = false;
		            	// Also clears BlUtils.checkRssiMode, which the EDR cancel listener leaves
		            	// alone.
		            	BlUtils.checkRssiMode = false;
		            	BlUtils.btAutoUnlockRun = false;
		            	Toast.makeText(getActivity(), getResources().getString(R.string.cancel_automode), Toast.LENGTH_LONG).show();
		            	if(wakeLock != null) {
		            		wakeLock.release();
		            		wakeLock = null;
		            	}
		            }
		        });
            }
        });
		new Thread(new Runnable(){
			@Override
			public void run() {
				LeAutoModeMainThread();
			}
		}).start();
	}
	
	/**
	 * One classic-Bluetooth unlock attempt, run on EdrAutoUnlockThread after the scan found the
	 * device. Returns 0 on success, -1 when no socket connects, -2 when authentication fails and
	 * -3 when the unlock command fails; 0, -2 and -3 all end with btToyThread.cancel().
	 */
	private int exec_EdrAutounlock() {
	    Log.e("TAG", "exec_autounlock###Begin###");
    	if (BlUtils.isBTConnected) {
    		BlUtils.btToyThread.cancel();
			handler.post(new Runnable(){
                public void run() {
                	ContentFragment.offLine(getActivity());
                }
			});
		}
        if (BlUtils.btAdapt.getState() == BluetoothAdapter.STATE_OFF) {
        	BlUtils.btAdapt.enable(); //開啟藍芽開關
        }
        // getRemoteDevice expects upper-case hex digits in the address, hence toUpperCase on the
        // stored MAC.
        BlUtils.btDev = BlUtils.btAdapt.getRemoteDevice(selTv.getMacAdr().toUpperCase());
    	try {                     //建立藍芽連接
    		if (BlUtils.btDev.getBondState() == BluetoothDevice.BOND_BONDED) {      //安全類SOCKET連接
    			Log.i("exec_autounlock", "開始連接...");
 	            try {
 	            	try {
 	            		// createRfcommSocket is not in the public BluetoothDevice API, so it is
 	            		// found by reflection and called for channel 1; each reflection failure is
 	            		// rethrown as IOException so the fallback below treats every failure the
 	            		// same way.
 	            		Method m = BlUtils.btDev.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
 	            		BlUtils.btSocket = (BluetoothSocket) m.invoke(BlUtils.btDev, Integer.valueOf(1));
 	            	}
 	            	catch (NoSuchMethodException e1) 
 	    			{
		 	    		e1.printStackTrace();
		 	    		Log.e("ContentFragment", "連線失敗0-1");
		 	    		throw new IOException("連接失敗0-1...");
 	    			}
 	    			catch (IllegalArgumentException e1) 
 	    			{
		 	    		e1.printStackTrace();
		 	    		Log.e("ContentFragment", "連線失敗0-2");
		 	    		throw new IOException("連接失敗0-2...");
 	    			}
 	    			catch (IllegalAccessException e1) 
 	    			{
		 	    		e1.printStackTrace();
		 	    		Log.e("ContentFragment", "連線失敗0-3");
		 	    		throw new IOException("連接失敗0-3...");
 	    			}
 	    			catch (InvocationTargetException e1) 
 	    			{
		 	    		e1.printStackTrace();
		 	    		Log.e("ContentFragment", "連線失敗0-4");
		 	    		throw new IOException("連接失敗0-4...");
 	    			}
	        		BlUtils.btSocket.connect();
	        	}
	        	catch (IOException e1) {
	        		e1.printStackTrace();
	        		Log.e("ContentFragment", "連線失敗1-1");
			        // 安全類連接失敗，改用非安全類SOCKET重試
			        try {
				        // Devices whose Build.MODEL starts with this prefix skip the insecure
				        // retry and fail straight to the outer catch, giving -1.
				        if (android.os.Build.MODEL.startsWith("InFocus")) {
				        	Log.e("exec_autounlock", "連線失敗1-2");
				        	throw new IOException("連接失敗1-2...");
				        }
		        		Method m = BlUtils.btDev.getClass().getMethod("createInsecureRfcommSocket", new Class[]{int.class});
		        		BlUtils.btSocket = (BluetoothSocket) m.invoke(BlUtils.btDev, Integer.valueOf(1));
		        		BlUtils.btSocket.connect();
	    			}
			        catch (NoSuchMethodException e11) 
	    			{
		 	    		e11.printStackTrace();
		 	    		Log.e("exec_autounlock", "連線失敗1-3");
		 	    		throw new IOException("連接失敗1-3...");
	    			}
			        catch (IllegalArgumentException e11) 
	    			{
		 	    		e11.printStackTrace();
		 	    		Log.e("exec_autounlock", "連線失敗1-4");
		 	    		throw new IOException("連接失敗1-4...");
	    			}
	    			catch (IllegalAccessException e11) 
	    			{
			    		e11.printStackTrace();
			    		Log.e("exec_autounlock", "連線失敗1-5");
			    		throw new IOException("連接失敗1-5...");
	    			}
			        catch (InvocationTargetException e11) 
	    			{
			    		e11.printStackTrace();
			    		Log.e("exec_autounlock", "連線失敗1-6");
			    		throw new IOException("連接失敗1-6...");
	    			} 
	        	}
    		}
    		else {          //未配對時也用安全類SOCKET連接
    			try {
	    			try {
				        if (android.os.Build.MODEL.startsWith("InFocus")) {
				        	Log.e("exec_autounlock", "連線失敗2-1");
				        	throw new IOException("連接失敗2-1...");
				        }
		        		Method m = BlUtils.btDev.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
		        		BlUtils.btSocket = (BluetoothSocket) m.invoke(BlUtils.btDev, Integer.valueOf(1));
		        		BlUtils.btSocket.connect();
	    			}
			        catch (NoSuchMethodException e1) 
	    			{
		 	    		e1.printStackTrace();
		 	    		Log.e("exec_autounlock", "連線失敗2-2");
		 	    		throw new IOException("連接失敗2-2...");
	    			}
			        catch (IllegalArgumentException e1) 
	    			{
		 	    		e1.printStackTrace();
		 	    		Log.e("exec_autounlock", "連線失敗2-3");
		 	    		throw new IOException("連接失敗2-3...");
	    			}
	    			catch (IllegalAccessException e1) 
	    			{
			    		e1.printStackTrace();
			    		Log.e("exec_autounlock", "連線失敗2-4");
			    		throw new IOException("連接失敗2-4...");
	    			}
			        catch (InvocationTargetException e1) 
	    			{
			    		e1.printStackTrace();
			    		Log.e("exec_autounlock", "連線失敗2-5");
			    		throw new IOException("連接失敗2-5...");
	    			}
    			}
				catch (IOException e1) {
					e1.printStackTrace();
					// Unbonded and the channel-1 socket failed: the user is shown the record's
					// PIN, then an SPP_UUID service-record socket is connected and the code waits
					// one second before using it. A failure here escapes to the outer catch.
					BlUtils.WaitConfirmMsgDialog(getActivity(), getResources().getString(R.string.pair_loss), getResources().getString(R.string.pair_input_prompt1)+"\n"+selTv.getPin());  	  //叫出等待畫面
					BlUtils.btSocket = BlUtils.btDev.createRfcommSocketToServiceRecord(BlUtils.SPP_UUID);
					BlUtils.btSocket.connect();
					try{
						Thread.sleep(1000);
					}catch(InterruptedException e) {
						e.printStackTrace();
					}
				}
    		}
    		// From here a socket is connected: the session thread is bound to the record's
    		// category and started before authentication, since every command below goes through
    		// btToyThread.
    		BlUtils.isBTConnected = true;
    		BlUtils.ThreadBindSock(selTv.getCategory());
			BlUtils.btToyThread.start();
			Log.i("exec_autounlock", "連接成功...");
			if (BlUtils.btToyThread.transfer.Authentication(selTv.getAccountIdx(), selTv.getAccountPassWD()) != 0) {
    			Log.e("exec_autounlock", "認證失敗並斷線");
    			BlUtils.btToyThread.cancel();
    			handler.post(new Runnable(){
	                public void run() {
	                	Toast.makeText(getActivity(), getResources().getString(R.string.authentication_failed), Toast.LENGTH_SHORT).show();
	                }
	            });
    			return -2;
    		}
			if (BlUtils.runUnlockCMD(selTv) != 0) {
				Log.i("exec_autounlock", "藍芽命令寫入失敗");
				BlUtils.btToyThread.cancel();
				handler.post(new Runnable(){
	                public void run() {
	                	Toast.makeText(getActivity(), getResources().getString(R.string.command_write_failed), Toast.LENGTH_SHORT).show();
	                }
	            });
				return -3;
			}
    		BlUtils.btToyThread.cancel();
			handler.post(new Runnable(){
                public void run() {
                	ContentFragment.offLine(getActivity());
                	Toast.makeText(getActivity(), getResources().getString(R.string.auto_unlock_success), Toast.LENGTH_SHORT).show();
                }
            });
    	}
		catch (IOException e) 
    	{
    		handler.post(new Runnable(){
                public void run() {
                	Toast.makeText(getActivity(), getResources().getString(R.string.remote_connect_failed), Toast.LENGTH_SHORT).show();
                }
            });
    		Log.e("exec_autounlock", "連接失敗...");
    		e.printStackTrace();
    		return -1;
    	}
		Log.e("TAG", "exec_autounlock###End###");
		return 0;
    }
	
	/**
	 * Classic-Bluetooth lock for the three-key dialog, connecting straight to the stored MAC with
	 * the same socket sequence as exec_EdrAutounlock. It shows its own non-cancellable progress
	 * dialog through handler, and every exit dismisses it and marks the content offline. Returns
	 * 0, or -1, -2 and -3 as exec_EdrAutounlock does.
	 */
	private int exec_EdrLock(final Context context) {
	    Log.e("TAG", "exec_EdrLock###Begin###");
		handler.post(new Runnable(){
            public void run() {
            	BlUtils.ringProgressDialog = ProgressDialog.show(context, context.getResources().getString(R.string.remote_locking), context.getResources().getString(R.string.remote_conntecting), true);
            	BlUtils.ringProgressDialog.setCancelable(false);
            }
        });
    	if (BlUtils.isBTConnected) {
    		BlUtils.btToyThread.cancel();
			handler.post(new Runnable(){
                public void run() {
                	ContentFragment.offLine(getActivity());
                }
            });
		}
		// Posted after the offline update, and handler runs posts in order, so the connecting
		// state is what shows.
		handler.post(new Runnable(){
            public void run() {
            	ContentFragment.TryConnectLine();
            }
        });
        if (BlUtils.btAdapt.getState() == BluetoothAdapter.STATE_OFF) {
        	BlUtils.btAdapt.enable(); //開啟藍芽開關
        }
        BlUtils.btDev = BlUtils.btAdapt.getRemoteDevice(selTv.getMacAdr().toUpperCase());
    	try {                     //建立藍芽連接
    		if (BlUtils.btDev.getBondState() == BluetoothDevice.BOND_BONDED) {      //安全類SOCKET連接
    			Log.i("exec_EdrLock", "開始連接...");
 	            try {
 	            	try {
 	            		Method m = BlUtils.btDev.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
 	            		BlUtils.btSocket = (BluetoothSocket) m.invoke(BlUtils.btDev, Integer.valueOf(1));
 	            	}
 	            	catch (NoSuchMethodException e1) 
 	    			{
		 	    		e1.printStackTrace();
		 	    		Log.e("ContentFragment", "連線失敗0-1");
		 	    		throw new IOException("連接失敗0-1...");
 	    			}
 	    			catch (IllegalArgumentException e1) 
 	    			{
		 	    		e1.printStackTrace();
		 	    		Log.e("ContentFragment", "連線失敗0-2");
		 	    		throw new IOException("連接失敗0-2...");
 	    			}
 	    			catch (IllegalAccessException e1) 
 	    			{
		 	    		e1.printStackTrace();
		 	    		Log.e("ContentFragment", "連線失敗0-3");
		 	    		throw new IOException("連接失敗0-3...");
 	    			}
 	    			catch (InvocationTargetException e1) 
 	    			{
		 	    		e1.printStackTrace();
		 	    		Log.e("ContentFragment", "連線失敗0-4");
		 	    		throw new IOException("連接失敗0-4...");
 	    			}
	        		BlUtils.btSocket.connect();
	        	}
	        	catch (IOException e1) {
	        		e1.printStackTrace();
	        		Log.e("ContentFragment", "連線失敗1-1");
			        // 安全類連接失敗，改用非安全類SOCKET重試
			        try {
				        if (android.os.Build.MODEL.startsWith("InFocus")) {
				        	Log.e("exec_autounlock", "連線失敗1-2");
				        	throw new IOException("連接失敗1-2...");
				        }
		        		Method m = BlUtils.btDev.getClass().getMethod("createInsecureRfcommSocket", new Class[]{int.class});
		        		BlUtils.btSocket = (BluetoothSocket) m.invoke(BlUtils.btDev, Integer.valueOf(1));
		        		BlUtils.btSocket.connect();
	    			}
			        catch (NoSuchMethodException e11) 
	    			{
		 	    		e11.printStackTrace();
		 	    		Log.e("exec_autounlock", "連線失敗1-3");
		 	    		throw new IOException("連接失敗1-3...");
	    			}
			        catch (IllegalArgumentException e11) 
	    			{
		 	    		e11.printStackTrace();
		 	    		Log.e("exec_autounlock", "連線失敗1-4");
		 	    		throw new IOException("連接失敗1-4...");
	    			}
	    			catch (IllegalAccessException e11) 
	    			{
			    		e11.printStackTrace();
			    		Log.e("exec_autounlock", "連線失敗1-5");
			    		throw new IOException("連接失敗1-5...");
	    			}
			        catch (InvocationTargetException e11) 
	    			{
			    		e11.printStackTrace();
			    		Log.e("exec_autounlock", "連線失敗1-6");
			    		throw new IOException("連接失敗1-6...");
	    			} 
	        	}
    		}
    		else {          //未配對時也用安全類SOCKET連接
    			try {
	    			try {
				        if (android.os.Build.MODEL.startsWith("InFocus")) {
				        	Log.e("exec_autounlock", "連線失敗2-1");
				        	throw new IOException("連接失敗2-1...");
				        }
		        		Method m = BlUtils.btDev.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
		        		BlUtils.btSocket = (BluetoothSocket) m.invoke(BlUtils.btDev, Integer.valueOf(1));
		        		BlUtils.btSocket.connect();
	    			}
			        catch (NoSuchMethodException e1) 
	    			{
		 	    		e1.printStackTrace();
		 	    		Log.e("exec_autounlock", "連線失敗2-2");
		 	    		throw new IOException("連接失敗2-2...");
	    			}
			        catch (IllegalArgumentException e1) 
	    			{
		 	    		e1.printStackTrace();
		 	    		Log.e("exec_autounlock", "連線失敗2-3");
		 	    		throw new IOException("連接失敗2-3...");
	    			}
	    			catch (IllegalAccessException e1) 
	    			{
			    		e1.printStackTrace();
			    		Log.e("exec_autounlock", "連線失敗2-4");
			    		throw new IOException("連接失敗2-4...");
	    			}
			        catch (InvocationTargetException e1) 
	    			{
			    		e1.printStackTrace();
			    		Log.e("exec_autounlock", "連線失敗2-5");
			    		throw new IOException("連接失敗2-5...");
	    			}
    			}
				catch (IOException e1) {
					e1.printStackTrace();
					BlUtils.WaitConfirmMsgDialog(getActivity(), getResources().getString(R.string.pair_loss), getResources().getString(R.string.pair_input_prompt1)+"\n"+selTv.getPin());  //叫出等待畫面
					BlUtils.btSocket = BlUtils.btDev.createRfcommSocketToServiceRecord(BlUtils.SPP_UUID);
					BlUtils.btSocket.connect();
					try{
						Thread.sleep(1000);
					}catch(InterruptedException e) {
						e.printStackTrace();
					}
				}
    		}
    		// Posted only once a socket is connected, switching the progress text before
    		// authentication starts.
    		handler.post(new Runnable(){
                public void run() {
                	BlUtils.ringProgressDialog.setMessage(getResources().getString(R.string.remote_connect_success));
                }
            });
    		BlUtils.isBTConnected = true;
    		BlUtils.ThreadBindSock(selTv.getCategory());
			BlUtils.btToyThread.start();
			Log.i("exec_EdrLock", "連接成功...");
			if (BlUtils.btToyThread.transfer.Authentication(selTv.getAccountIdx(), selTv.getAccountPassWD()) != 0) {
    			Log.e("exec_EdrLock", "認證失敗並斷線");
    			BlUtils.btToyThread.cancel();
    			handler.post(new Runnable(){
	                public void run() {
	                	BlUtils.ringProgressDialog.dismiss();
	                	ContentFragment.offLine(getActivity());
	                	Toast.makeText(getActivity(), getResources().getString(R.string.authentication_failed), Toast.LENGTH_SHORT).show();
	                }
	            });
    			return -2;
    		}
			if (BlUtils.runLockCMD(selTv) != 0) {
				Log.i("exec_autounlock", "藍芽命令寫入失敗並斷線");
				BlUtils.btToyThread.cancel();
				handler.post(new Runnable(){
	                public void run() {
	                	BlUtils.ringProgressDialog.dismiss();
	                	ContentFragment.offLine(getActivity());
	                	Toast.makeText(getActivity(), getResources().getString(R.string.command_write_failed), Toast.LENGTH_SHORT).show();
	                }
	            });
				return -3;
			}
    		BlUtils.btToyThread.cancel();
			handler.post(new Runnable(){
                public void run() {
                	BlUtils.ringProgressDialog.dismiss();
                	ContentFragment.offLine(getActivity());
                	Toast.makeText(getActivity(), getResources().getString(R.string.lock_success), Toast.LENGTH_SHORT).show();
                }
            });
    	}
		catch (IOException e) 
    	{
    		handler.post(new Runnable(){
                public void run() {
                	BlUtils.ringProgressDialog.dismiss();
                	ContentFragment.offLine(getActivity());
                	Toast.makeText(getActivity(), getResources().getString(R.string.remote_connect_failed), Toast.LENGTH_SHORT).show();
                }
            });
    		Log.e("exec_autounlock", "連接失敗...");
    		e.printStackTrace();
    		return -1;
    	}
		Log.e("TAG", "exec_autounlock###End###");
		return 0;
    }
	
	/**
	 * Socket setup for the auto-mode loop, with no progress UI; returns 0 once BlUtils.btSocket is
	 * connected and -1 otherwise, leaving retries to EdrAutoModeMainThreadB. Unbonded devices try
	 * the reflective channel-1 socket; bonded ones try an SPP_UUID service-record socket first and
	 * the insecure channel-1 socket second.
	 */
	private int edrConnect() {
		BlUtils.btDev = BlUtils.btAdapt.getRemoteDevice(selTv.getMacAdr().toUpperCase());
    	try {                     //建立藍芽連接
    		if (BlUtils.btDev.getBondState() != BluetoothDevice.BOND_BONDED) {
    			// 未配對時也先以安全類SOCKET連接
    			try {
	    			try {
		        		Method m = BlUtils.btDev.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
		        		BlUtils.btSocket = (BluetoothSocket) m.invoke(BlUtils.btDev, Integer.valueOf(1));
		        		BlUtils.btSocket.connect();
		        		return 0;
	    			}
			        catch (NoSuchMethodException e1) 
	    			{
		 	    		throw new IOException("連接失敗2-2...");
	    			}
			        catch (IllegalArgumentException e1) 
	    			{
		 	    		throw new IOException("連接失敗2-3...");
	    			}
	    			catch (IllegalAccessException e1) 
	    			{
			    		throw new IOException("連接失敗2-4...");
	    			}
			        catch (InvocationTargetException e1) 
	    			{
			    		throw new IOException("連接失敗2-5...");
	    			}
    			}
    			catch (IOException e1) {
    				e1.printStackTrace();
    				// A record marked BLE fails here without the pairing prompt.
    				if (selTv.getIsBLE() == 1) {
    					throw new IOException("連接失敗3-2...");
    				}
    				// For this model prefix the PIN prompt and an SPP_UUID connect are tried, but
    				// the branch still ends in the 3-4 exception, so the result is -1 and
    				// EdrAutoModeMainThreadB calls again.
    				if (android.os.Build.MODEL.startsWith("InFocus")) {
    					BlUtils.WaitConfirmMsgDialog(getActivity(), getResources().getString(R.string.pair_loss), getResources().getString(R.string.pair_input_prompt1)+"\n"+selTv.getPin());  //叫出等待畫面
    					BlUtils.btSocket = BlUtils.btDev.createRfcommSocketToServiceRecord(BlUtils.SPP_UUID);
    					BlUtils.btSocket.connect();
    					try{
    						Thread.sleep(1000);
    					}catch(InterruptedException e2) {
    						throw new IOException("連接失敗3-3...");
    					}
    				}
    				throw new IOException("連接失敗3-4...");
    			}
    		}
    	}
		catch (IOException e) 
    	{
    		return -1;
    	}
    	// 已配對，使用安全類SOCKET連接
    	try {
    		// Reached only for bonded devices, since the unbonded branch above always returns.
    		BlUtils.btSocket = BlUtils.btDev.createRfcommSocketToServiceRecord(BlUtils.SPP_UUID);
    		BlUtils.btSocket.connect();
    		return 0;
    	}
    	catch (IOException e1) 
    	{
	        try {
	        	try {
			        // The prefixed models skip the insecure fallback; the empty catch turns every
			        // failure into the -1 below.
			        if (android.os.Build.MODEL.startsWith("InFocus")) {
			        	throw new IOException("連接失敗1-2...");
			        }
	        		Method m = BlUtils.btDev.getClass().getMethod("createInsecureRfcommSocket", new Class[]{int.class});
	        		BlUtils.btSocket = (BluetoothSocket) m.invoke(BlUtils.btDev, Integer.valueOf(1));
	        		BlUtils.btSocket.connect();
            		return 0;
				}
		        catch (NoSuchMethodException e2) 
				{
	 	    		throw new IOException("連接失敗1-3...");
				}
		        catch (IllegalArgumentException e2) 
				{
	 	    		throw new IOException("連接失敗1-4...");
				}
				catch (IllegalAccessException e2) 
				{
			    	throw new IOException("連接失敗1-5...");
				}
		        catch (InvocationTargetException e2) 
				{
			    	throw new IOException("連接失敗1-6...");
				}
	        }
	        catch (IOException e2) {
	        }
        }
    	return -1;
    }
	
	/**
	 * Second unlock variant, used by EdrAutoUnlock2Thread: same return codes as
	 * exec_EdrAutounlock, but bonded devices first try an SPP_UUID service-record socket instead
	 * of reflective channel 1, and the command sent is runUnlock2CMD.
	 */
	private int exec_EdrAutounlock2() {
	    Log.e("TAG", "exec_autounlock###Begin###");
    	if (BlUtils.isBTConnected) {
    		BlUtils.btToyThread.cancel();
			handler.post(new Runnable(){
                public void run() {
                	ContentFragment.offLine(getActivity());
                }
			});
		}
        if (BlUtils.btAdapt.getState() == BluetoothAdapter.STATE_OFF) {
        	BlUtils.btAdapt.enable(); //開啟藍芽開關
        }
        BlUtils.btDev = BlUtils.btAdapt.getRemoteDevice(selTv.getMacAdr().toUpperCase());
    	try {                     //建立藍芽連接
    		if (BlUtils.btDev.getBondState() == BluetoothDevice.BOND_BONDED) {      //安全類SOCKET連接
    			Log.i("exec_autounlock", "開始連接...");
 	            try {
	        		// A failure here falls back to the insecure channel-1 socket, as in the other
	        		// routines.
	        		BlUtils.btSocket = BlUtils.btDev.createRfcommSocketToServiceRecord(BlUtils.SPP_UUID);
	        		BlUtils.btSocket.connect();
	        	}
	        	catch (IOException e1) {
	        		e1.printStackTrace();
	        		Log.e("ContentFragment", "連線失敗1-1");
			        // 安全類連接失敗，改用非安全類SOCKET重試
			        try {
				        if (android.os.Build.MODEL.startsWith("InFocus")) {
				        	Log.e("exec_autounlock", "連線失敗1-2");
				        	throw new IOException("連接失敗1-2...");
				        }
		        		Method m = BlUtils.btDev.getClass().getMethod("createInsecureRfcommSocket", new Class[]{int.class});
		        		BlUtils.btSocket = (BluetoothSocket) m.invoke(BlUtils.btDev, Integer.valueOf(1));
		        		BlUtils.btSocket.connect();
	    			}
			        catch (NoSuchMethodException e11) 
	    			{
		 	    		e11.printStackTrace();
		 	    		Log.e("exec_autounlock", "連線失敗1-3");
		 	    		throw new IOException("連接失敗1-3...");
	    			}
			        catch (IllegalArgumentException e11) 
	    			{
		 	    		e11.printStackTrace();
		 	    		Log.e("exec_autounlock", "連線失敗1-4");
		 	    		throw new IOException("連接失敗1-4...");
	    			}
	    			catch (IllegalAccessException e11) 
	    			{
			    		e11.printStackTrace();
			    		Log.e("exec_autounlock", "連線失敗1-5");
			    		throw new IOException("連接失敗1-5...");
	    			}
			        catch (InvocationTargetException e11) 
	    			{
			    		e11.printStackTrace();
			    		Log.e("exec_autounlock", "連線失敗1-6");
			    		throw new IOException("連接失敗1-6...");
	    			} 
	        	}
    		}
    		else {          //未配對時也用安全類SOCKET連接
    			try {
	    			try {
				        if (android.os.Build.MODEL.startsWith("InFocus")) {
				        	Log.e("exec_autounlock", "連線失敗2-1");
				        	throw new IOException("連接失敗2-1...");
				        }
		        		Method m = BlUtils.btDev.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
		        		BlUtils.btSocket = (BluetoothSocket) m.invoke(BlUtils.btDev, Integer.valueOf(1));
		        		BlUtils.btSocket.connect();
	    			}
			        catch (NoSuchMethodException e1) 
	    			{
		 	    		e1.printStackTrace();
		 	    		Log.e("exec_autounlock", "連線失敗2-2");
		 	    		throw new IOException("連接失敗2-2...");
	    			}
			        catch (IllegalArgumentException e1) 
	    			{
		 	    		e1.printStackTrace();
		 	    		Log.e("exec_autounlock", "連線失敗2-3");
		 	    		throw new IOException("連接失敗2-3...");
	    			}
	    			catch (IllegalAccessException e1) 
	    			{
			    		e1.printStackTrace();
			    		Log.e("exec_autounlock", "連線失敗2-4");
			    		throw new IOException("連接失敗2-4...");
	    			}
			        catch (InvocationTargetException e1) 
	    			{
			    		e1.printStackTrace();
			    		Log.e("exec_autounlock", "連線失敗2-5");
			    		throw new IOException("連接失敗2-5...");
	    			}
    			}
				catch (IOException e1) {
					e1.printStackTrace();
					BlUtils.WaitConfirmMsgDialog(getActivity(), getResources().getString(R.string.pair_loss), getResources().getString(R.string.pair_input_prompt1)+"\n"+selTv.getPin());  	  //叫出等待畫面
					BlUtils.btSocket = BlUtils.btDev.createRfcommSocketToServiceRecord(BlUtils.SPP_UUID);
					BlUtils.btSocket.connect();
					try{
						Thread.sleep(1000);
					}catch(InterruptedException e) {
						e.printStackTrace();
					}
				}
    		}
    		BlUtils.isBTConnected = true;
    		BlUtils.ThreadBindSock(selTv.getCategory());
			BlUtils.btToyThread.start();
			Log.i("exec_autounlock", "連接成功...");
			if (BlUtils.btToyThread.transfer.Authentication(selTv.getAccountIdx(), selTv.getAccountPassWD()) != 0) {
    			Log.e("exec_autounlock", "認證失敗並斷線");
    			BlUtils.btToyThread.cancel();
    			handler.post(new Runnable(){
	                public void run() {
	                	Toast.makeText(getActivity(), getResources().getString(R.string.authentication_failed), Toast.LENGTH_SHORT).show();
	                }
	            });
    			return -2;
    		}
			// As in exec_EdrAutounlock, results 0, -2 and -3 all call btToyThread.cancel() before
			// returning to the polling loop.
			if (BlUtils.runUnlock2CMD(selTv) != 0) {
				Log.i("exec_autounlock", "藍芽命令寫入失敗");
				BlUtils.btToyThread.cancel();
				handler.post(new Runnable(){
	                public void run() {
	                	Toast.makeText(getActivity(), getResources().getString(R.string.command_write_failed), Toast.LENGTH_SHORT).show();
	                }
	            });
				return -3;
			}
    		BlUtils.btToyThread.cancel();
			handler.post(new Runnable(){
                public void run() {
                	ContentFragment.offLine(getActivity());
                	Toast.makeText(getActivity(), getResources().getString(R.string.auto_unlock_success), Toast.LENGTH_SHORT).show();
                }
            });
    	}
		catch (IOException e) 
    	{
    		handler.post(new Runnable(){
                public void run() {
                	Toast.makeText(getActivity(), getResources().getString(R.string.remote_connect_failed), Toast.LENGTH_SHORT).show();
                }
            });
    		Log.e("exec_autounlock", "連接失敗...");
    		e.printStackTrace();
    		return -1;
    	}
		Log.e("TAG", "exec_autounlock###End###");
		return 0;
    }

}
