/*
 * Shows how strongly a selected TV's Bluetooth signal is received, as one of six images from
 * single0 (not seen) to single5. For a BLE TV, a worker thread repeatedly scans for its LE name
 * and maps the RSSI to an image. Otherwise a receiver keeps classic discovery running, updates the
 * image whenever the TV's MAC address is found, and stamps the time. A watchdog thread then falls
 * back to single0 when no sighting has come for 20 seconds. Pressing back or destroying the screen
 * clears the shared flags, which stops both loops and stops discovery from being restarted.
 */
package com.valsavo.sdk;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.valsavo.sdk.bluetooth.BlUtils;
import com.valsavo.sdk.entity.Television;
import com.valsavo.sdk.fragment.ContentFragment;

public class StatusActivity extends Activity implements OnClickListener {
	private ImageView back,status;
	private Television selTv;	
	/**
	 * Loop condition for the worker threads, read and written only through the synchronized
	 * methods below.
	 */
	private boolean monitorSingalFlag = false;
	/**
	 * Time of the last sighting of the TV in classic mode, written by the receiver and read by the
	 * watchdog thread.
	 */
	private long lastSingnalTimesTamp;
	/**
	 * Records whether searchDevices is registered, so onDestroy unregisters it only in the classic
	 * path.
	 */
	private boolean regReceiverFlag = false;
	/**
	 * While true, the receiver restarts discovery whenever it finishes or whenever the adapter
	 * turns on.
	 */
	private boolean btDiscoveryFlag = false;
	private Handler handler = new Handler();

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_status);
		initView();
		initData();
		
		// Drop any active Bluetooth connection before monitoring the signal
		BlUtils.init(getApplicationContext());
		if(BlUtils.isBTConnected || BlUtils.mLeConnected){
			Log.e("ShareQR","斷線");
			BlUtils.btToyThread.cancel();
			handler.post(new Runnable(){
				@Override
				public void run() {
					ContentFragment.offLine(getApplicationContext());
				}
				
			});
		}
		
		// An isBLE value of 1 selects LE name scanning. Any other value uses classic discovery
		// with a receiver.
		if(selTv.getIsBLE()==1){
			regReceiverFlag = false;
	    	EnableSingnalTimeoutMonitor(StatusActivity.this,20000);
		} else {
			// The image starts at "not seen" until the first matching discovery result arrives.
			status.setBackgroundResource(R.drawable.single0);
			btDiscoveryFlag=true;
			IntentFilter filter =new IntentFilter();
	        filter.addAction(BluetoothDevice.ACTION_FOUND);		   //发现蓝牙设备
	        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED); //蓝牙搜索开始
	        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED); //蓝牙搜索结束
	        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
	        this.registerReceiver(searchDevices,filter);
	        regReceiverFlag=true;
			BlUtils.btAdapt = BluetoothAdapter.getDefaultAdapter();
			// The adapter is enabled only when fully off. States that are turning on or off are
			// left alone. Discovery fails until the adapter is on, so the receiver starts it again
			// when the adapter turns on.
			if(BlUtils.btAdapt.getState() == BluetoothAdapter.STATE_OFF){
				BlUtils.btAdapt.enable();
			}
			BlUtils.btAdapt.startDiscovery();
			// 20000 ms is how long the classic path waits without a sighting before it shows
			// single0.
			EnableSingnalTimeoutMonitor(StatusActivity.this,20000);
		}
	}
	
	private void initView() {
		back = (ImageView) findViewById(R.id.back);
		status = (ImageView) findViewById(R.id.status);
		back.setOnClickListener(this);
	}
	
	private void initData(){
		selTv = (Television) getIntent().getSerializableExtra("tv");
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			ExitSingalMonitor();
			finish();
			overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
			break;
		}
	}
	
	private void toast(CharSequence hint){
		Toast.makeText(this, hint, Toast.LENGTH_SHORT).show();
	}
	
	private BroadcastReceiver searchDevices = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(action.equals(BluetoothDevice.ACTION_FOUND)){
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Short.MIN_VALUE is the fallback when the extra is missing. Its absolute value,
                // 32768, lands in the weakest level.
                int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
				final String name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);

                String deviceInfo=new String("["+device.getAddress()+"]"+device.getName()+" => "+rssi+"dBm\n");
                // The match is by MAC address, and results whose device name is still null are
                // ignored.
                if(device.getAddress().equals(selTv.getMacAdr()) && device.getName() != null){
                	// Refreshing the stamp keeps the watchdog from resetting the image to single0.
                	SetLastSingnalTimesTamp(System.currentTimeMillis());
                	// The absolute value turns dBm into a distance from zero, where a smaller
                	// value means a stronger signal. For example, -70 dBm gives 70, which falls
                	// through to "> 65" and shows single3, while -50 gives 50 and shows single5.
                	rssi = Math.abs(rssi);
					if(rssi > 85){
						status.setBackgroundResource(R.drawable.single1);
					}else if(rssi > 75){
						status.setBackgroundResource(R.drawable.single2);
					}else if(rssi > 65){
						status.setBackgroundResource(R.drawable.single3);
					}else if(rssi > 55){
						status.setBackgroundResource(R.drawable.single4);
					}else{
						status.setBackgroundResource(R.drawable.single5);
					}
				}
            }else if(action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)){
            	// nothing to do when discovery starts
            }else if(action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)){
            	// keep scanning while the monitor is active
            	if(btDiscoveryFlag){
            		BlUtils.btAdapt.startDiscovery();
            	}
            }else if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
            	if(btDiscoveryFlag && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) == BluetoothAdapter.STATE_ON){
            		BlUtils.btAdapt.startDiscovery();
            	}
            }
		}
	};
	
	void EnableSingnalTimeoutMonitor(Context context,final int timeoutMillis) {		
		if(selTv.getIsBLE()==1){
			// Set before the thread starts, so that leaving the screen first still stops it.
			monitorSingalFlag = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					while (isSingalRun()){
						// A result of 0 is treated as found, and the RSSI is then read from
						// getLeFindRssi. The thresholds are the same as in the receiver.
						if(BlUtils.scanLeNameWithTimeout(selTv.getLeName(), 3000) == 0){
							int rssi= Math.abs(BlUtils.getLeFindRssi());
							if(rssi > 85){
								// Views are touched only through handler, because this loop runs
								// off the main thread.
								handler.post(new Runnable(){
									@Override
									public void run() {
										status.setBackgroundResource(R.drawable.single1);
									}
								});
							}else if(rssi > 75){
								handler.post(new Runnable(){
									@Override
									public void run() {
										status.setBackgroundResource(R.drawable.single2);
									}
								});
							}else if(rssi > 65){
								handler.post(new Runnable(){
									@Override
									public void run() {
										status.setBackgroundResource(R.drawable.single3);
									}
								});
							}else if(rssi > 55){
								handler.post(new Runnable(){
									@Override
									public void run() {
										status.setBackgroundResource(R.drawable.single4);
									}
								});
							}else{
								handler.post(new Runnable(){
									@Override
									public void run() {
										status.setBackgroundResource(R.drawable.single5);
									}
								});
							}
							
						} else {
							// Any other scan result shows the "not seen" image.
							handler.post(new Runnable(){
								@Override
								public void run() {
									status.setBackgroundResource(R.drawable.single0);
								}
							});
						}
						
						try {
							// Each round takes up to the 3000 ms scan timeout plus this 1 s pause.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
			
		} else {
			monitorSingalFlag = true;
			// The stamp is set before the thread starts, so the first timeout is counted from now
			// and not from zero.
			SetLastSingnalTimesTamp(System.currentTimeMillis());
			new Thread(new Runnable() {
				@Override
				public void run() {
					Log.i("BlUtils", "EnableTimeoutMonitor###run");
					while (isSingalRun()) {
						// With a 20000 ms timeout and a last sighting at time t, the check first
						// passes at the first 200 ms poll after t + 20000.
						if (System.currentTimeMillis() > (GetLastSingnalTimesTamp() + timeoutMillis)) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									status.setBackgroundResource(R.drawable.single0);
								}
							});
							// Restamping means single0 is posted once per 20 s silent window
							// instead of on every 200 ms poll.
							SetLastSingnalTimesTamp(System.currentTimeMillis());
						}
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		}
	}
	
	/**
	 * These accessors are synchronized because the main thread (the receiver and onClick) and the
	 * worker threads share these fields.
	 */
	synchronized void SetLastSingnalTimesTamp(long TimesTamp) {
		lastSingnalTimesTamp = TimesTamp;
	}

	synchronized long GetLastSingnalTimesTamp() {
		return lastSingnalTimesTamp;
	}
	
	synchronized void ExitSingalMonitor() {
		// Clearing both flags ends the loops at their next check and stops the receiver from
		// restarting discovery.
		btDiscoveryFlag=false;
		monitorSingalFlag = false;
	}
	
	synchronized boolean isSingalRun() {
		return monitorSingalFlag;
	}
	
	@Override
	protected void onDestroy() {
		this.ExitSingalMonitor();
		// Only the classic path registered the receiver, and clearing the flag keeps it from being
		// unregistered twice.
		if(regReceiverFlag) {
			Log.i("AddTVActivity", "unregisterReceiver[searchDevices]");
			this.unregisterReceiver(searchDevices);
			regReceiverFlag = false;
		}
		Log.e("StatusActivity", "onDestroy");
		super.onDestroy();
	};
}
