/*
 * Hosts the Unity player and offers plain public methods that open the device, login and main
 * screens, request history data from the BLE service, or clear the image loader caches. The
 * "address" value in the "Ble_data" preferences ties these together. It is blanked on create and
 * on destroy, and HistoryTime starts BleService only when a non-empty address is stored.
 */
package com.lorbenix.lexing.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.lorbenix.lexing.BleService;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.unity3d.player.UnityPlayerActivity;

public class UnityTestActivity extends UnityPlayerActivity {
    Context mContext = null;
	private SharedPreferences sp;
	SharedPreferences.Editor editor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// Blanking the address at startup means an address left from an earlier run is not reused,
		// so HistoryTime refuses until a new address is written.
		sp = this.getSharedPreferences("Ble_data", Context.MODE_PRIVATE);
		editor = sp.edit();
		editor.putString("address", "");
		editor.commit();
	}



	public void linkBle() {
		Intent intent = new Intent(this, DeviceControlActivity.class);
		startActivity(intent);
	}
	
	public void login() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}
	
	public void loginPersonal() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}
	public void HistoryTime(){
		System.out.println("Unity测试======,即将跳转到获取历史数据");
		String address = sp.getString("address", "");
		if(TextUtils.isEmpty(address)){
			Toast.makeText(UnityTestActivity.this, "请先连接蓝牙设备", Toast.LENGTH_SHORT).show();
		}else{
			// The operation name and the device address travel to BleService as extras on the
			// start intent.
			Intent gattServiceIntent = new Intent(this, BleService.class);
			gattServiceIntent.putExtra("curOpera", "history");
			gattServiceIntent.putExtra("address", address);
			startService(gattServiceIntent);
		}
	}
	public void clearPhotoCache(){
		// The loader is initialised with this configuration before clearing, because the
		// ImageLoader singleton must be configured before its caches can be used.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .build();
		// 清除内存缓存和磁盘缓存中的所有图片
		ImageLoader.getInstance().init(config);
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiscCache();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Resetting the address and stopping BleService means no BLE work continues for the device
		// after the Unity screen is gone.
		editor.putString("address", "");
		editor.commit();
		Intent gattServiceIntent = new Intent(this, BleService.class);
		//操作SERVICE
		stopService(gattServiceIntent);
	}
}
