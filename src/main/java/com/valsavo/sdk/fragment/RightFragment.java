/*
 * Builds the side menu: a one-entry list that opens the share-code screen for the current device,
 * plus image buttons for account management, an about dialog and exit. The list entry and the
 * account button both first check the shared TVManager selection obtained in onCreate. The account
 * button only proceeds when the selected device's AccountIdx is 0, and exit may switch Bluetooth
 * back off before ending the process.
 */
package com.valsavo.sdk.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.valsavo.sdk.AccountManagementActivity;
import com.valsavo.sdk.R;
import com.valsavo.sdk.ShareQuickCodeActivity;
import com.valsavo.sdk.bluetooth.BlUtils;
import com.valsavo.sdk.manager.TVManager;
import com.valsavo.sdk.view.CommonDialog;

/**
 * Side menu with account management, about and exit entries. The host activity must implement
 * OnRightListSelectedListener, or attaching fails.
 */
public class RightFragment extends ListFragment {
	// 爲宿活動創建一個回調接口
	public interface OnRightListSelectedListener {
		// 接口可以被活動實現爲：當一個item被選中時進行響應
		public void onRightListSelected(int position);
	}

	/**
	 * Assigned in onAttach, where the cast itself is the check that the host implements the
	 * listener.
	 */
	private OnRightListSelectedListener mCallback;
	/**
	 * Shared device manager whose current selection gates the share entry and the account button.
	 */
	private TVManager tvmanager;
	
	// 聲明Intent類別
	public interface IntentClassify {
		/**
		 * Matches the position of the single adapter entry built in onCreate, so clicking row 0
		 * reaches the share branch in switchIntent.
		 */
		int SHARE_QUICK_CODE_ACTIVITY = 0;
	}
	
	/**
	 * Bound to the looper of the thread that constructs the fragment; exit() posts its toast
	 * through it.
	 */
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tvmanager = TVManager.newInstance(getActivity());
		// One entry only, so position 0 is the only value onListItemClick can pass to
		// switchIntent.
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
				new String[] { getString(R.string.share_serial_num) }));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		switchIntent(position);
	}

	// 確保主界面實現了回調接口
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// 這使得主界面可以處理作爲回調的點擊活動/動作
		try {
			mCallback = (OnRightListSelectedListener) activity;
		} catch (ClassCastException e) {
			// Rethrows with the host named in the message, so a host lacking the interface fails
			// at attach time.
			throw new ClassCastException(activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// 當用戶可以同時看到宿和布局
		if (getFragmentManager().findFragmentById(R.id.menu) != null) {
			// 設置被選中的item的高亮顯示，使得與布局一致
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so no container supplies layout parameters for the root view.
		View fragmentLayout = inflater.inflate(
				R.layout.right_menu_fragment_layout, null);
		ImageView newAccout = (ImageView) fragmentLayout
				.findViewById(R.id.newAccout);
		ImageView about = (ImageView) fragmentLayout.findViewById(R.id.about);
		ImageView exit = (ImageView) fragmentLayout.findViewById(R.id.exit);
		newAccout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Log.i("RightFragment", "###newAccount.setOnClickListener"+"###Begin");
            	// Without a selected device only a toast is shown and nothing is started.
            	if(tvmanager.isCurrentEmpty()) {
	        			Toast.makeText(getActivity(), getResources().getString(R.string.no_choose_control),
	        		    		Toast.LENGTH_SHORT).show();
	        			Log.i("RightFragment", "TV is not select!!");
            	}else{
            		Log.i("RightFragment", "TV is select!!");
            		Log.i("RightFragment", "AccountIdx="+tvmanager.getCurrentTv().getAccountIdx());
            		// Only AccountIdx 0 opens account management; e.g. AccountIdx 3 only shows the
            		// not_manage_account toast.
            		if(tvmanager.getCurrentTv().getAccountIdx()!=0) {
        	    			Toast.makeText(getActivity(), getResources().getString(R.string.not_manage_account),
        	    		    		Toast.LENGTH_SHORT).show();
        	    			Log.i("RightFragment", "此裝置非管理者帳號");
            		} else {
	            		Intent intent = new Intent();
					intent.setClass(getActivity(), AccountManagementActivity.class);
					// Started from the fragment with request code 0, so the result comes back to
					// this fragment's onActivityResult.
					startActivityForResult(intent, 0);
					// Called right after starting the activity so the slide-up animation replaces
					// the default transition.
					getActivity().overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
					Log.i("RightFragment", "###newAccount.setOnClickListener"+"###End");
            		}
            	}
            }
        });
		
		about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				about();
			}
		});

		exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
			}
		});
		return fragmentLayout;
	}

	// Menu about
	private void about() {
		// Stays null if the package lookup fails, and the dialog is still shown with that null
		// message.
		String versionName = null;
	      try{
			versionName = "ValsaVo "
					+ this.getActivity()
							.getPackageManager()
							.getPackageInfo(getActivity().getPackageName(), 0).versionName;
			// 在此添加断点，可以查看到运行时release版本号
			Log.i("RightFragment","OSSDK is "+Build.VERSION.SDK_INT );
			// Only adds a log line for this model; the dialog is built the same way.
			if(Build.MODEL.startsWith("InFocus")) {
				Log.e("RightFragment", "InFocus M320");
				}
		  }catch(PackageManager.NameNotFoundException e){
				e.printStackTrace();
		  }
	      new AlertDialog.Builder(getActivity())
			.setTitle(getResources().getString(R.string.about))
			.setMessage(versionName)
			.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			}).show();
	}
	
	// Menu exit
	private void exit() {
		final CommonDialog dialog = new CommonDialog(getActivity(), R.style.MyDialog);
		dialog.setContentView(R.layout.common_dialog);
		dialog.setMessage(getResources().getString(R.string.question_exit)).setPositiveButton(
				getResources().getString(R.string.confirm),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Bluetooth was off before the app started: turn it off again
						if(BlUtils.oldBTStatus == BluetoothAdapter.STATE_OFF) {
							// Bluetooth is restored before killProcess so the switch happens while
							// the process is still running.
							BlUtils.btAdapt.disable();
							handler.post(new Runnable() {
						        @Override
						        public void run() {
						    			Toast.makeText(getActivity(), getResources().getString(R.string.restore_bluetooth_status),
						    		    		Toast.LENGTH_SHORT).show();
						        }
					    });
						}
						// Ends the whole app process, not just the host activity.
						android.os.Process.killProcess(android.os.Process.myPid());
						dialog.dismiss();
					}
				}).setNegativeButton(getResources().getString(R.string.cancel),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				}).show();
	}

	
	// Handles menu item selection by position
	private void switchIntent(int postion) {
		switch (postion) {
		case IntentClassify.SHARE_QUICK_CODE_ACTIVITY:
			// 創建快速登錄二維碼界面
			if(!tvmanager.isCurrentEmpty()) {
				// Passes the selected device's full hex serial from getType as the serialNum
				// extra.
				Intent intent = new Intent();
				intent.setClass(getActivity(), ShareQuickCodeActivity.class);
				intent.putExtra("serialNum", tvmanager.getCurrentTv()
						.getType());
				startActivity(intent);
			}else{
    			Toast.makeText(getActivity(), getResources().getString(R.string.no_choose_control),
    		    		Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
}
