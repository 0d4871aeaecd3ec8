/*
 * Robolectric tests of the launcher activity. They check that it blanks the stored BLE address
 * both on start and when it is destroyed, and that leaving also stops BleService. clearPhotoCache
 * must empty both of Universal Image Loader's caches. The tests share the "Ble_data" file and
 * "address" key that the device screen writes.
 */
package com.lorbenix.lexing.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.lorbenix.lexing.BleService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class UnityTestActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences bleData = app.getSharedPreferences("Ble_data", Context.MODE_PRIVATE);

	@Test
	public void launcherStartsAndBlanksTheAddress() {
		// commit writes synchronously, so the activity started next sees the address.
		bleData.edit().putString("address", "00:11:22:33:AA:BB").commit();
		// The launch intent resolves from the manifest's MAIN/LAUNCHER entry, so checking its
		// class proves UnityTestActivity is the launcher.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(UnityTestActivity.class.getName(), launch.getComponent().getClassName());
		Robolectric.buildActivity(UnityTestActivity.class, launch).setup();
		// The address is set to an empty string rather than removed; a removed key would give the
		// null default here.
		assertEquals("", bleData.getString("address", null));
	}

	@Test
	public void clearPhotoCacheEmptiesMemoryAndDiscCaches() throws Exception {
		ImageLoader loader = ImageLoader.getInstance();
		// ImageLoader is a process-wide singleton, and init ignores a new configuration once one
		// is set, so destroy at the end lets later tests init it afresh.
		loader.init(new ImageLoaderConfiguration.Builder(app).build());
		loader.getMemoryCache().put("photo", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
		loader.getDiskCache().save("http://photo", new ByteArrayInputStream(new byte[] { 1 }), null);
		Robolectric.buildActivity(UnityTestActivity.class).setup().get().clearPhotoCache();
		assertTrue(loader.getMemoryCache().keys().isEmpty());
		// The disk cache's get returns the file for the key even when nothing is stored, so
		// checking exists shows the entry was deleted.
		assertFalse(loader.getDiskCache().get("http://photo").exists());
		loader.destroy();
	}

	@Test
	public void leavingBlanksTheAddressAndStopsBleService() {
		ActivityController<UnityTestActivity> controller = Robolectric.buildActivity(UnityTestActivity.class).setup();
		// The address is written after setup, so the blank value seen below comes from leaving,
		// not from starting.
		bleData.edit().putString("address", "00:11:22:33:AA:BB").commit();
		controller.pause().stop().destroy();
		assertEquals("", bleData.getString("address", null));
		assertEquals(BleService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
