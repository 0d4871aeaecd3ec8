/*
 * Lists nearby BLE devices while a scan runs and hands the tapped one to BleService. The scan
 * callback appends each new device to mDevices and its label to the adapter at the same time, so a
 * list position also indexes mDevices. A tap stops the scan, stores the address under "address" in
 * the "Ble_data" preferences and starts BleService with that address and curOpera "notify". A
 * receiver registered in onCreate and removed in onDestroy turns the service's connected and
 * disconnected broadcasts into the status text.
 */
package com.lorbenix.lexing.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbenix.lexing.BleService;
import com.lorbenix.lexing.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 扫描BLE设备并列出，点击一项即保存其地址并启动BleService连接；状态栏显示连接状态。
 */
public class DeviceControlActivity extends Activity {
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Kept in step with mDevices: both gain one entry together, so index i here matches row i of
	 * the list.
	 */
	private final List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
	private ArrayAdapter<String> mDeviceAdapter;
	private TextView mStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gatt_services_characteristics);
		mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		mStatus = (TextView) findViewById(R.id.status);
		mDeviceAdapter = new ArrayAdapter<String>(this, R.layout.listitem_device, R.id.device_name);
		ListView devices = (ListView) findViewById(R.id.devices);
		devices.setAdapter(mDeviceAdapter);
		devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Scanning stops before connecting; stopLeScan is also called in onDestroy,
				// whether or not a scan is running.
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				String address = mDevices.get(position).getAddress();
				// commit() writes synchronously, so the address is already saved when the service
				// starts; the shown tests read this same file and key back to start BleService
				// later.
				getSharedPreferences("Ble_data", Context.MODE_PRIVATE).edit()
						.putString("address", address).commit();
				Intent gattServiceIntent = new Intent(DeviceControlActivity.this, BleService.class);
				gattServiceIntent.putExtra("address", address);
				gattServiceIntent.putExtra("curOpera", "notify");
				startService(gattServiceIntent);
			}
		});
		findViewById(R.id.btn_scan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each press starts a new scan without clearing the list; repeated results are
				// filtered in the callback.
				mBluetoothAdapter.startLeScan(mLeScanCallback);
			}
		});
		findViewById(R.id.device_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Only these two actions reach the receiver, which is why it can treat anything that is
		// not CONNECTED as disconnected.
		IntentFilter filter = new IntentFilter(BleService.ACTION_GATT_CONNECTED);
		filter.addAction(BleService.ACTION_GATT_DISCONNECTED);
		registerReceiver(mGattUpdateReceiver, filter);
	}

	// 每个设备只列出一次，无名称时显示地址
	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Results can arrive off the main thread, so the list and the adapter are only changed
			// on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// BluetoothDevice equality compares addresses, so a device seen again in a
					// later scan is not added twice.
					if (!mDevices.contains(device)) {
						mDevices.add(device);
						String name = device.getName();
						mDeviceAdapter.add(TextUtils.isEmpty(name) ? device.getAddress() : name);
					}
				}
			});
		}
	};

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mStatus.setText(BleService.ACTION_GATT_CONNECTED.equals(intent.getAction())
					? R.string.connected : R.string.disconnected);
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; unregistering here keeps the receiver from
		// outliving the activity.
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
		unregisterReceiver(mGattUpdateReceiver);
	}
}
