/*
 * Drives BleService against Robolectric's Bluetooth shadows. connect builds a band service from
 * SampleGattAttributes and starts the service with an intent. It then takes the first GATT that
 * the service opened, makes the band discoverable and reports the connection. recordWrites swaps
 * the shadow's callback for one that keeps written frames. The service's own callback is saved in
 * band, so bandSends can still hand it notified frames. Results are read from the "Unity" log tag,
 * from sent broadcasts and from written.
 */
package com.lorbenix.lexing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lorbenix.lexing.activity.UnityTestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/** BleService against Robolectric's Bluetooth shadows, which stand in for the wristband. */
@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {
	/**
	 * Must be the same address BleService is started with, since the GATT is found through
	 * getRemoteDevice(ADDRESS).
	 */
	private static final String ADDRESS = "00:11:22:33:AA:BB";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Clones are stored because the same characteristic value is reused by the next write.
	 */
	private final List<byte[]> written = new ArrayList<byte[]>();
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic receive;
	private BluetoothGattDescriptor config;
	private BluetoothGattCallback band;
	private ServiceController<BleService> controller;

	/** Starts BleService as the intent says and lets the band connect and show its service. */
	private void connect(Intent start) {
		// Send is writable, and receive notifies and carries the configuration descriptor; the
		// service enables notification through it.
		BluetoothGattService service = new BluetoothGattService(
				UUID.fromString(SampleGattAttributes.TOUCHUAN_DEVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(SampleGattAttributes.TOUCHUAN_SEND),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		receive = new BluetoothGattCharacteristic(UUID.fromString(SampleGattAttributes.TOUCHUAN_RECEIVE),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		config = new BluetoothGattDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG),
				BluetoothGattDescriptor.PERMISSION_WRITE);
		receive.addDescriptor(config);
		service.addCharacteristic(receive);
		// Flags 0 and start id 1; the service must open its connection during this start, or the
		// lookup below finds no GATT.
		controller = Robolectric.buildService(BleService.class, start).create().startCommand(0, 1);
		// get(0) assumes the service opened exactly one connection to this device first.
		gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
		ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
		// The service and notification permission are set before notifyConnection, so they are
		// already present when the band reports the connection.
		shadowGatt.addDiscoverableService(service);
		shadowGatt.allowCharacteristicNotification(receive);
		shadowGatt.notifyConnection(ADDRESS);
		// Taken before recordWrites replaces the shadow's callback, so bandSends keeps reaching
		// BleService afterwards.
		band = shadowGatt.getGattCallback();
	}

	private void connect(String curOpera) {
		connect(new Intent(app, BleService.class).putExtra("address", ADDRESS).putExtra("curOpera", curOpera));
	}

	/** From here on, what BleService writes to the band is kept in written. */
	private void recordWrites() {
		// After this, write results go to this recorder and no longer to BleService's callback.
		shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				written.add(c.getValue().clone());
			}
		});
	}

	/** The band notifies a frame: head, command and data; length and checksum are added. */
	private void bandSends(int head, int... body) {
		byte[] frame = new byte[body.length + 3];
		frame[0] = (byte) head;
		frame[1] = (byte) body.length;
		// Same checksum rule as DataHandler: 0x81 with body 81 2C 01 gives 0x81 + 3 + 0x81 + 0x2C
		// + 0x01 = 0x132, sent as 32.
		int sum = head + body.length;
		for (int i = 0; i < body.length; i++) {
			frame[i + 2] = (byte) body[i];
			sum += body[i];
		}
		frame[frame.length - 1] = (byte) sum;
		receive.setValue(frame);
		band.onCharacteristicChanged(gatt, receive);
	}

	/**
	 * Lets expected frames be written as ints, since values such as 0x90 do not fit in a byte
	 * literal.
	 */
	private static byte[] bytes(int... values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			bytes[i] = (byte) values[i];
		}
		return bytes;
	}

	private static List<String> unity() {
		List<String> messages = new ArrayList<String>();
		// BleService's messages for the Unity scene are read back from this log tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}

	private boolean broadcast(String action) {
		// True if the action was broadcast at any point in this test, not only the latest
		// broadcast.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void connectsDiscoversAndEnablesNotification() {
		connect("notify");
		// The descriptor must hold the standard enable-notification value after connecting.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
		assertTrue(unity().contains("Main Camera isConnected 1"));
		assertTrue(broadcast(BleService.ACTION_GATT_CONNECTED));

		shadowOf(gatt).notifyDisconnection(ADDRESS);
		assertTrue(unity().contains("Main Camera isConnected 0"));
		assertTrue(broadcast(BleService.ACTION_GATT_DISCONNECTED));

		controller.destroy();
		// Destroying the service closes its GATT.
		assertTrue(shadowOf(gatt).isClosed());
	}

	@Test
	public void withoutAnAddressTheServiceStopsItselfOnce() {
		// Started with no address extra, the service must stop itself.
		controller = Robolectric.buildService(BleService.class, new Intent(app, BleService.class)).create().startCommand(0, 1);
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		controller.destroy();
	}

	@Test
	public void currentDataReachesUnityAndTheTimeIsWrittenOnce() {
		connect("notify");
		recordWrites();
		// The same frame twice: 2C 01 and 0A 00 are little-endian 300 and 10, and the time must
		// still be written only once.
		bandSends(0x81, 0x81, 0x2C, 0x01, 0x0A, 0x00);
		bandSends(0x81, 0x81, 0x2C, 0x01, 0x0A, 0x00);

		assertTrue(unity().contains("Main Camera returnCurrentData 300|10|"));
		assertTrue(broadcast("get_data"));
		assertEquals(1, written.size());
		byte[] time = written.get(0);
		// Only the first four bytes are fixed; the rest depend on the clock, so the checksum is
		// recomputed below.
		assertArrayEquals(bytes(0x81, 7, 1, Calendar.getInstance().get(Calendar.YEAR) - 2000),
				Arrays.copyOf(time, 4));
		int sum = 0;
		for (int i = 0; i < time.length - 1; i++) {
			sum += time[i] & 255;
		}
		assertEquals((byte) sum, time[time.length - 1]);
	}

	@Test
	public void historyTimeWithoutAddressOnlyToasts() {
		// With no saved address, HistoryTime only toasts and starts no service.
		Robolectric.buildActivity(UnityTestActivity.class).setup().get().HistoryTime();
		assertEquals("请先连接蓝牙设备", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void historyTimeRequestsHistoryAndRepliesToItsEnd() {
		UnityTestActivity unity = Robolectric.buildActivity(UnityTestActivity.class).setup().get();
		// The saved address lets HistoryTime start BleService, and the intent it started is used
		// to connect.
		app.getSharedPreferences("Ble_data", Context.MODE_PRIVATE).edit().putString("address", ADDRESS).commit();
		unity.HistoryTime();
		connect(shadowOf(app).getNextStartedService());
		recordWrites();

		// A current-data frame triggers the history request 90 01 01 92.
		bandSends(0x81, 0x81, 0x2C, 0x01);
		assertArrayEquals(bytes(0x90, 0x01, 0x01, 0x92), written.get(0));
		// History start (0x81), then one record (0x82) whose little-endian pairs 1, 300, 20, 200
		// and 0 appear in returnHistoryTime, then the end (0x83).
		bandSends(0x90, 0x81, 0x01, 0x00, 12, 18, 9, 30, 0, 0x01, 0x00);
		bandSends(0x90, 0x82, 0x01, 0x00, 0x2C, 0x01, 0x14, 0x00, 0xC8, 0x00, 0x00, 0x00);
		bandSends(0x90, 0x83, 0x11, 0x11);

		assertTrue(unity().contains("Main Camera returnHistoryStart 1"));
		assertTrue(unity().contains("Main Camera returnHistoryTime 1|300|20|200|0"));
		assertTrue(unity().contains("Main Camera returnHistoryEnd 0"));
		assertEquals(2, written.size());
		// Success reply: 90 02 02 01, checksum 0x90 + 2 + 2 + 1 = 0x95.
		assertArrayEquals(bytes(0x90, 0x02, 0x02, 0x01, 0x95), written.get(1));
	}

	@Test
	public void anUnreadableHistoryRecordBringsTheFailureReply() {
		connect("history");
		recordWrites();
		// A record with only two data bytes cannot be read, and the reply carries 00 with checksum
		// 0x94.
		bandSends(0x90, 0x82, 0x01, 0x00);
		assertArrayEquals(bytes(0x90, 0x02, 0x02, 0x00, 0x94), written.get(0));
	}

	@Test
	public void broadcastsSendInfoAndCloseTheConnection() {
		connect("notify");
		recordWrites();
		app.sendBroadcast(new Intent("com.lorbenix.lexing.ACTION_SEND_INFO")
				.putExtra("height", 170).putExtra("weight", 65).putExtra("gender", 1).putExtra("age", 30));
		// Broadcasts are delivered on the main looper, so it is run before checking the written
		// frames.
		shadowOf(Looper.getMainLooper()).idle();
		// 170 and 65 are sent low byte first as AA 00 and 41 00; the bytes sum to 0x1C2, sent as
		// C2.
		assertArrayEquals(bytes(0xB0, 0x07, 0x01, 0xAA, 0x00, 0x41, 0x00, 0x01, 0x1E, 0xC2), written.get(0));

		app.sendBroadcast(new Intent("com.lorbenix.lexing.ACTION_CLOSE_GATT"));
		shadowOf(Looper.getMainLooper()).idle();
		// The close broadcast must leave the GATT disconnected.
		assertFalse(shadowOf(gatt).isConnected());
	}
}
