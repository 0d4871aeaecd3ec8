/*
 * Runs as an Android service that links to one Bluetooth LE device by address and exchanges
 * packets with it through a device-specific GATT service. onStartCommand supplies the address and
 * the current operation ("notify" or "history"). The GATT callback starts service discovery on
 * connect. displayGattServices then stores the write characteristic in a static field that every
 * DataHandler instance sends through, and turns on notifications. Each incoming packet is
 * hex-formatted, broadcast, parsed and possibly cached as history, after which sendOperate fires
 * the pending command at most once per connection. A permission-protected receiver lets other
 * components switch operation, send user info or disconnect.
 */
package com.lorbenix.lexing;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.lorbenix.lexing.helper.DataHandler;
import com.lorbenix.lexing.helper.InfoHandler;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.UUID;

public class BleService extends Service implements ISendData{

	private final static String TAG = "BleService";

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private String mBluetoothDeviceAddress;
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Characteristic that DataHandler instances write commands through; it is null until service
	 * discovery runs, so a command sent earlier hands DataHandler a null characteristic.
	 */
	public static BluetoothGattCharacteristic gattCharacteristic = null;

	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;

	public final static String ACTION_GATT_CONNECTED = "com.example.bledemo.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.example.bledemo.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bledemo.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.example.bledemo.ACTION_DATA_AVAILABLE";
	public final static String EXTRA_DATA = "com.example.bledemo.EXTRA_DATA";
	
	public final static UUID UUID_TOUCHUAN_RECEIVE = UUID
            .fromString(SampleGattAttributes.TOUCHUAN_RECEIVE);

	/**
	 * Parsed history records joined with "@" until the end marker "17|17@" is seen, then
	 * acknowledged and emptied.
	 */
	String historyData = "";//历史缓存数据
	private int mConnectionState = STATE_DISCONNECTED;//蓝牙当前连接状态
	/**
	 * These flags are set on every new connection and cleared after first use, so each command is
	 * sent automatically at most once per connection.
	 */
	private boolean isHistoryFlag = false;//发送历史指令标志位
	private boolean isNotifyFlag = false;//发送当前时间指令标志位
	private boolean isInfoFlag = false;//发送个人信息指令标志位
	/**
	 * Replaced by the "curOpera" extra in onStartCommand; if that extra is missing the value
	 * becomes null and sendOperate then sends nothing.
	 */
	private String curOpera = "notify";//当前操作，notify表示发送当前时间，history表示发送历史数据指令
	

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (!initialize()) {
			Log.e(TAG, "Unable to initialize Bluetooth");
			Toast.makeText(getApplicationContext(), "蓝牙初始化失败", Toast.LENGTH_SHORT).show();
		}
		//发送当前时间及获取历史数据接收器
		IntentFilter sendIntentFilter = new IntentFilter();
        sendIntentFilter.addAction("com.lorbenix.lexing.ACTION_SEND_NOTIFY");
        sendIntentFilter.addAction("com.lorbenix.lexing.ACTION_SEND_HISTORY");
        sendIntentFilter.addAction("com.lorbenix.lexing.ACTION_CLOSE_GATT");
        sendIntentFilter.addAction("com.lorbenix.lexing.ACTION_SEND_INFO");
        // Only senders holding this permission can reach the receiver; it stays registered until
        // onDestroy.
        registerReceiver(sendReciver, sendIntentFilter, "com.lorbenix.lexing.permission.SEND_BLE", null);
	};
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent (a system restart of the service) skips connecting and keeps any existing
		// link.
		if(intent != null){
			String address = intent.getStringExtra("address");
			curOpera = intent.getStringExtra("curOpera");
			// On failure the service stops itself, and onDestroy then unregisters the receiver and
			// releases any GATT client.
			if (!connect(address)) {
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 通过BluetoothManager初始化BluetoothAdapter
	 * 
	 * @return True if the initialization is successful.
	 */
	public boolean initialize() {
		// The manager is cached across calls, but the adapter is fetched again on each call.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) 
					getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	/**
	 * 连接到GATT服务
	 * 
	 * @param address
	 *            设备地址
	 * @return 如果连接请求已发起返回 true，结果通过
	 *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)} 回调
	 */
	public boolean connect(final String address) {
		if (mBluetoothAdapter == null || address == null) {
			Log.w(TAG,
					"BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		
		// 同一地址且已有mBluetoothGatt时，直接用它重连
		if (mBluetoothDeviceAddress != null
				&& address.equals(mBluetoothDeviceAddress)
				&& mBluetoothGatt != null) {
			Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
			if (mBluetoothGatt.connect()) {
				mConnectionState = STATE_CONNECTING;
				return true;
			} else {
				return false;
			}
		}
		final BluetoothDevice device = mBluetoothAdapter
				.getRemoteDevice(address);
		if (device == null) {
			Log.w(TAG, "Device not found.  Unable to connect.");
			return false;
		}
		// 连接到蓝牙设备，第一个参数是context，第二个参数false表示直接连接而不是自动连接，
		// 第三个为callback函数，连接状态、数据更新等都在这个回调里处理
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		Log.d(TAG, "Trying to create a new connection.");
		mBluetoothDeviceAddress = address;
		mConnectionState = STATE_CONNECTING;
		
		// The bond state is only printed and does not affect the result.
		int btstate = device.getBondState();
		System.out.println("device.getBondState==" + btstate);
		return true;
	}

	// 实现了各种回调函数，当蓝牙连接、断开连接、写入特征值、读取特征值等会回调
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			String intentAction;
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				intentAction = ACTION_GATT_CONNECTED;
				mConnectionState = STATE_CONNECTED;
				broadcastUpdate(intentAction);
				Log.i(TAG, "Connected to GATT server.");
				// 连接成功后，开始搜索服务
				Log.i(TAG, "Attempting to start service discovery:"
						+ mBluetoothGatt.discoverServices());
				// Arms the one-shot commands; the first packet received after this point triggers
				// sendOperate.
				isHistoryFlag = true;
				isNotifyFlag = true;
				isInfoFlag = true;
				if(Constant.getEnviroment()){
					UnityPlayer.UnitySendMessage("Main Camera","isConnected","1");
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				intentAction = ACTION_GATT_DISCONNECTED;
				mConnectionState = STATE_DISCONNECTED;
				Log.i(TAG, "Disconnected from GATT server.");
				broadcastUpdate(intentAction);
				if(Constant.getEnviroment()){
					UnityPlayer.UnitySendMessage("Main Camera","isConnected","0");
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Only a successful discovery searches for the device's service; any other status is
			// just logged.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				displayGattServices(getSupportedGattServices());
			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
				System.out.println("onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
			}
		}

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {
        }
		
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// Notifications take the same parse-and-broadcast path as successful reads.
			broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
		}
	};

	static byte[] data = null;

	/**
	 * 发现服务后，找到透传服务的特征值并开启通知
	 * @param gattServices
	 */
	public void displayGattServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null)
			return;

		// Loops through available GATT Services.
		for (BluetoothGattService gattService : gattServices) {
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService
					.getCharacteristics();
			// Loops through available Characteristics.
			for (int j = 0; j < gattCharacteristics.size(); j++) {
				// Each visited characteristic overwrites the static field, so if no match is found
				// it ends as the last characteristic iterated.
				gattCharacteristic = gattCharacteristics.get(j);
				if (SampleGattAttributes.TOUCHUAN_DEVICE.equals(gattService
						.getUuid().toString())
						&& SampleGattAttributes.TOUCHUAN_SEND
								.equals(gattCharacteristic.getUuid().toString())) {
					try {
                        // Once a match is found, index 0 becomes the write characteristic and
                        // index 1 gets notifications, whatever index matched; a service with fewer
                        // than two characteristics throws here and the catch returns without
                        // enabling notifications.
                        gattCharacteristic = gattCharacteristics.get(0);
                        setCharacteristicNotification(gattCharacteristics.get(1),
                                true);
                        return;
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
				}
			}

		}
	}

	//发送蓝牙设备连接状态广播
	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	
	//收到数据或询问数据是否收到后的广播
	private void broadcastUpdate(final String action,
			final BluetoothGattCharacteristic characteristic) {
		// Bytes are written as two hex digits plus a space, e.g. {0x90,0x05,0xAA,0xBB,0xCC} gives
		// "90 05 AA BB CC ".
		final Intent intent = new Intent(action); // intent广播
		Intent getDataIntent = new Intent("get_data");
		data = characteristic.getValue();
		final StringBuilder stringBuilder = new StringBuilder(data.length);
		for (byte byteChar : data)
			stringBuilder.append(String.format("%02X ", byteChar));
		intent.putExtra(EXTRA_DATA, stringBuilder.toString());
		sendBroadcast(intent);
		System.out.println("收到的数据" + stringBuilder.toString());
		DataHandler dataHander = null;
		try{
			dataHander = new DataHandler(gattCharacteristic,this);
			// substring(6, length-3) drops the first two bytes and the last one: "90 05 AA BB CC "
			// becomes "AA BB ". A packet of fewer than three bytes makes the bounds invalid and
			// lands in the catch.
			byte[] str = dataHander
					.herTobyte(stringBuilder.toString().substring(6,
							stringBuilder.toString().length() - 3));

			byte[] contentData = dataHander.readProtocolDataBytes(str);
			// 获取健身数据
			String data1 = InfoHandler.getInfoFromBle(
					stringBuilder.toString().substring(0, 2), contentData);
			// 缓存历史数据逻辑
			if ("history".equals(curOpera)
					&& "90".equals(stringBuilder.toString().substring(0, 2))) {
				historyData += data1 + "@";
			}
			System.out.println("收到的计算步数为:" + data1);
			// 判断历史数据是否收完
			if (historyData.endsWith("17|17@")) {
				System.out.println("shoudao de history:" + historyData);
				dataHander.sendHistorySuccess();
				historyData = "";
			}
		}catch(Exception ex){
			ex.printStackTrace();
			//获取历史数据过滤后的数据有误时，发送给手环历史数据存取出错告示
			if ("90".equals(stringBuilder.toString().substring(0, 2))) {
				dataHander.sendHistoryFail();
			}
		}

		// Unlike ACTION_DATA_AVAILABLE, this "get_data" broadcast carries the hex string in the
		// "getData" extra and is sent even when parsing failed.
		Bundle bundle = new Bundle(); // 包裹，运输箱
		bundle.putString("getData", stringBuilder.toString());
		getDataIntent.putExtras(bundle);
		sendBroadcast(getDataIntent);
		// Runs after every packet, but the flags in history() and currentTime() limit each command
		// to one send per connection.
		sendOperate(curOpera);
	}

	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		// The value arrives asynchronously in onCharacteristicRead, which broadcasts it.
		mBluetoothGatt.readCharacteristic(characteristic);
	}
	
	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		// Returns whether the platform accepted the write request; completion is reported to
		// onCharacteristicWrite.
		return mBluetoothGatt.writeCharacteristic(characteristic);
	}

	/**
	 * Retrieves a list of supported GATT services on the connected device. This
	 * should be invoked only after {@code BluetoothGatt#discoverServices()}
	 * completes successfully.
	 * 
	 * @return A {@code List} of supported services.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		if (mBluetoothGatt == null)
			return null;

		// Before discovery completes this list holds no services.
		return mBluetoothGatt.getServices();
	}

	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
            boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // This only routes local notifications to the callback; the descriptor write below is what
        // tells the peripheral to send them.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        // 透传接收特征值需要写入通知描述符
        if (UUID_TOUCHUAN_RECEIVE.equals(characteristic.getUuid())) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID
                    .fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
       }
    }

	public String getBLEMac() {
		BluetoothManager btm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		return btm.getAdapter().getAddress();
	}

	public void disconnect() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		// The disconnected state is reported later through onConnectionStateChange.
		mBluetoothGatt.disconnect();
	}

	public void close() {
		if (mBluetoothGatt != null) {
			// Releases the client; called in onDestroy right after disconnect.
			mBluetoothGatt.close();
		}
	}
	
	/**
	 * 发送获取历史数据指令
	 */
	public void sendHistory(){
		// Each command builds a new DataHandler around the current static characteristic.
		DataHandler data = new DataHandler(gattCharacteristic,BleService.this);
		data.setHistoryNotify();
	}
	
	/**
	 *发送设置当前时间指令
	 */
	public void sendNotifyTime(){
		DataHandler data = new DataHandler(gattCharacteristic,BleService.this);
		data.setCurrentTime();
	}
	
	/**
	 * 发送个人身高与体重信息
	 */
	public void sendInfo(){
		DataHandler data = new DataHandler(gattCharacteristic,BleService.this);
		// Arguments follow the receiver's order: height 190, weight 90, gender 1, age 18.
		data.sendInfo(190,90,1,18);
	}

	/**
	 * 发送当前时间与历史数据获取指定接收器
	 */
	private BroadcastReceiver sendReciver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lorbenix.lexing.ACTION_SEND_NOTIFY".equals(action)) {
				curOpera = "notify";
				sendNotifyTime();
			} else if ("com.lorbenix.lexing.ACTION_SEND_HISTORY".equals(action)) {
				// Setting the operation first makes later packets route to history() and cache
				// 0x90 records.
				curOpera = "history";
				sendHistory();
			} else if ("com.lorbenix.lexing.ACTION_CLOSE_GATT".equals(action)) {
				if (mBluetoothGatt != null) {
					// Disconnects without closing, so a later connect to the same address can
					// reuse this client.
					mBluetoothGatt.disconnect();
				}
			}else if("com.lorbenix.lexing.ACTION_SEND_INFO".equals(action)){
				DataHandler data = new DataHandler(gattCharacteristic,BleService.this);
				// Missing extras default to 0 for each field.
				int height = intent.getIntExtra("height", 0);
				int weight = intent.getIntExtra("weight", 0);
				int gender = intent.getIntExtra("gender", 0);
				int age = intent.getIntExtra("age", 0);
				data.sendInfo(height,weight,gender,age);
				System.out.println("发送了测试身高体重数据");
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters before disconnecting so no command broadcasts arrive during teardown.
		unregisterReceiver(sendReciver);
		disconnect();
		close();
	}
	
	/**
	 * 根据标志位决定现在该发送哪条指令
	 */
	public void sendOperate(String curOperate){
		// Any other value, including null, sends nothing.
		if("notify".equals(curOperate)){
			currentTime();
		}else if("history".equals(curOperate)){
			history();
		}
	}

	@Override
	public void history() {
		if(isHistoryFlag) sendHistory();
		// The flag is cleared even if it was already false, so only the first call after a connect
		// sends.
		isHistoryFlag = false;
	}

	@Override
	public void currentTime() {
		if(isNotifyFlag) sendNotifyTime();
		// Cleared after the first call, so the time is set once per connection.
		isNotifyFlag = false;
	}
}
