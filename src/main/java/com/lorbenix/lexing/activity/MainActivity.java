/*
 * Shows the logged-in customer's profile and photo and lets the user replace the photo. The name
 * saved by LoginActivity keys everything: with no name the screen closes. Otherwise a worker
 * thread reads the customer row and posts the fields and photo to the UI. Tapping the photo opens
 * UploadImageActivity for a result. That result's imageName is written to the customer row through
 * the execute URL, and the new photo is shown only if the service reports success.
 */
package com.lorbenix.lexing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorbenix.lexing.Constant;
import com.lorbenix.lexing.R;
import com.lorbenix.lexing.helper.XmlHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 个人信息：显示已登录用户的资料与头像，点击头像上传新头像并保存
 */
public class MainActivity extends Activity {
	public static final int REQUEST_UPLOAD_IMAGE = 1;
	private ImageView imgPhoto;
	private TextView infoName, infoSign, infoHeight, infoWeight;
	private String name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Written by LoginActivity under "name" in the default preferences; "" means nobody has
		// logged in.
		name = PreferenceManager.getDefaultSharedPreferences(this).getString("name", "");
		if (TextUtils.isEmpty(name)) {
			Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
			finish();
			// Returns before setContentView, so none of the view fields are set when there is no
			// login.
			return;
		}
		setContentView(R.layout.activity_main);
		imgPhoto = (ImageView) findViewById(R.id.img_photo);
		infoName = (TextView) findViewById(R.id.info_name);
		infoSign = (TextView) findViewById(R.id.info_sign);
		infoHeight = (TextView) findViewById(R.id.info_height);
		infoWeight = (TextView) findViewById(R.id.info_weight);
		// The loader is process-wide; initialising it a second time is skipped.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		}
		imgPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(MainActivity.this, UploadImageActivity.class),
						REQUEST_UPLOAD_IMAGE);
			}
		});
		new Thread(new Runnable() {
			public void run() {
				try {
					final Map<String, String> row = XmlHelper.readCustomer(name);
					// When there is no row for this name, the fields simply stay empty.
					if (row == null) {
						return;
					}
					runOnUiThread(new Runnable() {
						public void run() {
							infoName.setText(row.get("name"));
							infoSign.setText(row.get("sign"));
							infoHeight.setText(row.get("height"));
							infoWeight.setText(row.get("weight"));
							showPhoto(row.get("photo"));
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other requests or a cancelled upload are ignored; on RESULT_OK the intent must carry
		// "imageName".
		if (requestCode != REQUEST_UPLOAD_IMAGE || resultCode != RESULT_OK) {
			return;
		}
		final String imageName = data.getStringExtra("imageName");
		new Thread(new Runnable() {
			public void run() {
				try {
					// The SQL and each value are URL-encoded separately, and the values follow the
					// placeholders in order, photo first and then name.
					String url = Constant.URL_IP_EXECUTE
							+ URLEncoder.encode("update customer set photo=? where name=?", "UTF-8")
							+ "&values=" + URLEncoder.encode(imageName, "UTF-8")
							+ "&values=" + URLEncoder.encode(name, "UTF-8");
					// The new photo is shown only when the reply's int element reads exactly "1";
					// any other answer or an exception leaves the old photo on screen.
					if ("1".equals(XmlHelper.readText(new URL(url).openStream(), "int"))) {
						runOnUiThread(new Runnable() {
							public void run() {
								showPhoto(imageName);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void showPhoto(String photo) {
		// Empty or null photo names are skipped; otherwise the image is loaded from DOWNLOAD_URL
		// followed by the stored file name.
		if (!TextUtils.isEmpty(photo)) {
			ImageLoader.getInstance().displayImage(Constant.DOWNLOAD_URL + photo, imgPhoto);
		}
	}
}
