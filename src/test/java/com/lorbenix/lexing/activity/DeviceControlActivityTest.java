/*
 * Robolectric tests of the device screen, in two parts. The first clicks scan and feeds the shadow
 * Bluetooth adapter's LE scan callback the same device twice, and expects one list row. Picking
 * that row must then stop the scan, save the address in the "Ble_data" preferences and start
 * BleService. The second sends GATT connect and disconnect broadcasts and checks the status text,
 * then checks that the back button finishes the activity.
 */
package com.lorbenix.lexing.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbenix.lexing.BleService;
import com.lorbenix.lexing.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlActivityTest {
	/**
	 * The address must be a valid uppercase colon-separated MAC, since getRemoteDevice throws
	 * IllegalArgumentException on anything else.
	 */
	private static final String ADDRESS = "00:11:22:33:AA:BB";
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void scanListsADeviceOnceAndPickingItStartsBleService() {
		DeviceControlActivity activity = Robolectric.buildActivity(DeviceControlActivity.class).setup().get();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		activity.findViewById(R.id.btn_scan).performClick();
		// The shadow throws unless exactly one LE scan callback is registered, so the scan click
		// must register exactly one.
		BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		// The same device arrives twice with different RSSI values (-50, then -40) and an empty
		// scan record, so the list must collapse repeats of a device into one row.
		scan.onLeScan(device, -50, new byte[0]);
		scan.onLeScan(device, -40, new byte[0]);

		ListView devices = (ListView) activity.findViewById(R.id.devices);
		assertEquals(1, devices.getAdapter().getCount());
		// Each row item is the address string itself, not the BluetoothDevice.
		assertEquals(ADDRESS, devices.getAdapter().getItem(0));
		shadowOf(devices).performItemClick(0);

		// An empty callback list shows that picking a device unregistered the scan callback.
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		assertEquals(ADDRESS, app.getSharedPreferences("Ble_data", Context.MODE_PRIVATE).getString("address", null));
		// getNextStartedService removes the intent from the shadow's queue, so it yields the first
		// service the click started.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(BleService.class.getName(), service.getComponent().getClassName());
		assertEquals(ADDRESS, service.getStringExtra("address"));
		assertEquals("notify", service.getStringExtra("curOpera"));
	}

	@Test
	public void statusFollowsTheConnectionAndBackCloses() {
		DeviceControlActivity activity = Robolectric.buildActivity(DeviceControlActivity.class).setup().get();
		TextView status = (TextView) activity.findViewById(R.id.status);
		app.sendBroadcast(new Intent(BleService.ACTION_GATT_CONNECTED));
		// Broadcasts reach receivers on the main looper, so it must be idled before the status
		// text changes.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.connected), status.getText().toString());
		app.sendBroadcast(new Intent(BleService.ACTION_GATT_DISCONNECTED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.disconnected), status.getText().toString());

		activity.findViewById(R.id.device_back).performClick();
		assertTrue(activity.isFinishing());
	}
}
