/*
 * Lets the user pick an image from the gallery or take a photo, shrinks and caches it through
 * ImagesCacheUtil, previews it, and uploads it on a background thread with UploadImageUtil. The
 * click handler first generates imageName, then launches the picker or camera. onActivityResult
 * then leads into onCatchImage, and the upload button starts the worker thread, whose outcome
 * reaches handler. currentUploadImageUri is the shared state along this path: it starts as the
 * source file and becomes the cached copy. On success the activity finishes and returns imageName
 * to its caller.
 */
package com.lorbenix.lexing.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorbenix.lexing.R;
import com.lorbenix.lexing.utils.BitmapUtil;
import com.lorbenix.lexing.utils.ImagesCacheUtil;
import com.lorbenix.lexing.utils.UploadImageUtil;
import com.lorbenix.lexing.utils.UriUtil;

import java.io.File;
import java.io.FileNotFoundException;

public class UploadImageActivity extends Activity implements
		View.OnClickListener {
	/**
	 * Request codes that onActivityResult uses to tell a gallery pick from a camera capture.
	 */
	public final static int REQUEST_FILECHOOSER = 1735;
	public final static int REQUEST_ACTION_IMAGE_CAPTURE = 1737;
	// 上传图片的相关变量
	private ProgressDialog progressDialog;
	private Button uploadImageBtn,uploadCameraBtn,reChooseBtn,startUploadBtn;
	private ImageView uploadImageView;//上传头像挖控件
	private TextView uploadstatus;//上传状态文字控件
	private ProgressBar uploadStatusBar;//上传状态进度条
	private LinearLayout uploadActionBar,uploadChooseBtnBar;//显示的Edit操作按钮显示模式栏
	/**
	 * Holds first the picked or camera output file, then, after onCatchImage, the cached and
	 * resized copy that the upload sends.
	 */
	Uri currentUploadImageUri;//当前最新的上传头像URI
	int crop_width, crop_height;
	private String imageName = "";
	private Bitmap uploadImageViewBm;//当前要上传的头像Bitmap

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_img);
		initView();
	}

	private void initView() {
		uploadImageBtn = (Button) findViewById(R.id.uploadImageBtn);
		uploadCameraBtn = (Button) findViewById(R.id.uploadCameraBtn);
		uploadImageView = (ImageView) findViewById(R.id.uploadImageView);
		uploadstatus = (TextView) findViewById(R.id.uploadstatus);
		uploadStatusBar = (ProgressBar) findViewById(R.id.uploadStatusBar);
		uploadActionBar = (LinearLayout) findViewById(R.id.uploadActionBar);
		uploadChooseBtnBar = (LinearLayout) findViewById(R.id.uploadChooseBtnBar);
		reChooseBtn = (Button) findViewById(R.id.reChooseBtn);
		startUploadBtn = (Button) findViewById(R.id.startUploadBtn);
		uploadImageBtn.setOnClickListener(this);
		uploadCameraBtn.setOnClickListener(this);
		reChooseBtn.setOnClickListener(this);
		startUploadBtn.setOnClickListener(this);
	}

	/**
	 * 处理响应
	*/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_FILECHOOSER:// 当处理选择上传图片的文件选取器时

			if (data != null) {
				// 当不等于空时，说明选取成功
				currentUploadImageUri = Uri.fromFile(new File(UriUtil.getFilePathFromUri(UploadImageActivity.this, data.getData())));
				onCatchImage();// 获取图片
			}
			break;
		case REQUEST_ACTION_IMAGE_CAPTURE:
			// 当处理拍摄修改图像时
			if (resultCode == RESULT_OK) {// 如果拍摄成功保存到SD卡
				try {
					Toast.makeText(UploadImageActivity.this,
							"图片保存到:\n" + currentUploadImageUri.getPath(),
							3000).show();
					onCatchImage();
				} catch (Exception e) {
					Toast.makeText(UploadImageActivity.this, "拍照保存失败.请重试",
							3000).show();
				}
			}
			break;

		}
	};

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		
		case R.id.uploadImageBtn:
			// Math.random() * 10 + 1 lies in [1, 11), so the suffix is 1 to 10 and the name is the
			// millisecond clock digits followed by, say, 7 and ".jpg". The name is set before
			// choosing because getOutputMediaFile and the upload both read it.
			String ran = String.valueOf((int) (Math.random() * 10 + 1));
			imageName = String.valueOf(System.currentTimeMillis()) + ran + ".jpg";
			chooseImageFromMediaStore();
			break;
		case R.id.uploadCameraBtn:
			String ran2 = String.valueOf((int) (Math.random() * 10 + 1));
			imageName = String.valueOf(System.currentTimeMillis()) + ran2 + ".jpg";
			chooseImageFromCamera();
			break;
		case R.id.reChooseBtn:
			//显示重新选择操作栏，影藏上传操作栏,并影藏待上传图片
			uploadChooseBtnBar.setVisibility(View.VISIBLE);
			uploadActionBar.setVisibility(View.GONE);
			uploadImageView.setVisibility(View.GONE);
			break;
		case R.id.startUploadBtn:
			//隐藏头像显示按钮栏
			uploadCameraBtn.setVisibility(View.GONE);
			uploadImageBtn.setVisibility(View.GONE);
			uploadActionBar.setVisibility(View.GONE);//影藏操作按钮栏
			//开始上传
			progressDialog = new ProgressDialog(UploadImageActivity.this);
			progressDialog.setMessage("正在上传头像");
			progressDialog.show();
			
			//现在的currentUploadImageUri仅仅只是一个存储地址
			String path = currentUploadImageUri.getPath();

			final File file = new File(path);
			// The upload runs off the main thread because it waits on the network. Its result
			// comes back through handler, so the dialog and the Toasts are touched only on the
			// main thread.
			new Thread(new Runnable() {

				public void run() {
					boolean flag = UploadImageUtil.upload(
							file, imageName);
					if (flag) {
						handler.sendEmptyMessage(UPLOAD_SUCCESS);
					} else {
						handler.sendEmptyMessage(UPLOAD_FAIL);
					}
				}
			}).start();
			break;
		}
	}

	
	/**
	 * 修改上传图片的UI显示
	*/
	private void onCatchImage() {
		// 当拍摄完毕后影藏选择栏，上传栏
		// 显示上传图片
		uploadChooseBtnBar.setVisibility(View.GONE);
		uploadActionBar.setVisibility(View.VISIBLE);
		uploadImageView.setVisibility(View.VISIBLE);
		String path = null;
		try {
			// The fixed 500 values go to ImagesCacheUtil.cache as the size limit and the target
			// width and height. The path it returns then replaces the URI.
			long needSize = Long.parseLong("500");
			int needWidth = Integer.parseInt("500");
			int needHeight = Integer.parseInt("500");
			path = ImagesCacheUtil.cache(needSize, needWidth,
					needHeight, currentUploadImageUri, 0);
			
			currentUploadImageUri = Uri.fromFile(new File(path));
		} catch (NumberFormatException e) {
			Toast.makeText(UploadImageActivity.this, "图片参数转换失败", 3000).show();
			return;
		} catch (Exception e) {
			Toast.makeText(UploadImageActivity.this, "图片缓存失败", 3000).show();
			return;
		}
		// A 100 by 100 preview is decoded. If the file is missing, a Toast is shown and the
		// ImageView gets whatever bitmap was held before, which is null on the first pass.
		try {
			uploadImageViewBm = BitmapUtil
					.getBitmapByPath(path, BitmapUtil.getOptions(path),
							100, 100);
		} catch (FileNotFoundException e) {
			Toast.makeText(UploadImageActivity.this, "找不到要上传的图片:",
					3000).show();
		}
		uploadImageView.setImageBitmap(uploadImageViewBm);
	}
	
	/**
	 * 从媒体中选取图片
	*/
	private void chooseImageFromMediaStore() {
		// 使用uri打开文件
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(Intent.createChooser(intent, "请选择上传的图片"),
				REQUEST_FILECHOOSER);
	}

	/**
	 * 当点击拍照上传图像时
	*/
	private void chooseImageFromCamera() {
		Intent camIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The output URI is fixed before launch so onActivityResult can find the photo, which is
		// why imageName must already be set.
		currentUploadImageUri = getOutputMediaFileUri();
		camIntent.putExtra(MediaStore.EXTRA_OUTPUT, currentUploadImageUri);
		startActivityForResult(camIntent, REQUEST_ACTION_IMAGE_CAPTURE);
	}

	// 返回Uri
	public Uri getOutputMediaFileUri() {
		return Uri.fromFile(getOutputMediaFile());
	}

	private boolean isCrop() {//判断是否需要进行对所有头像图片进行剪切处理
		// True only when both crop dimensions are nonzero.
		return (crop_width != 0 && crop_height != 0);
	}

	public File getOutputMediaFile() {
		File cameraDir = null;
		File sdDir = Environment.getExternalStorageDirectory();
		try {

			// mkdir creates one level at a time, so DCIM is made before Camera. Any exception here
			// makes the method return null.
			File dcimDir = new File(sdDir.getAbsoluteFile() + File.separator
					+ "DCIM");
			if (!dcimDir.exists()) {
				dcimDir.mkdir();
			}
			cameraDir = new File(dcimDir.getAbsoluteFile() + File.separator
					+ "Camera");
			if (!cameraDir.exists()) {
				cameraDir.mkdir();
			}
		} catch (Exception e) {
			return null;
		}
		System.out.println("保存的图片名:" + imageName);
		return new File(cameraDir.getPath() + File.separator + imageName);
	}
	
	public static final int UPLOAD_SUCCESS = 10;
	public static final int UPLOAD_FAIL = 11;
	/**
	 * Created on the main thread, so messages from the upload thread are handled there. Success
	 * returns imageName to the caller with RESULT_OK, while failure finishes without setting a
	 * result, so the caller sees RESULT_CANCELED.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			switch (msg.what) {
			case UPLOAD_SUCCESS:
				Toast.makeText(UploadImageActivity.this, "上传成功", 3000).show();
				
				Intent intent = new Intent();
				intent.putExtra("imageName", imageName);
				UploadImageActivity.this.setResult(RESULT_OK, intent);
				UploadImageActivity.this.finish();
				break;
			case UPLOAD_FAIL:
				Toast.makeText(UploadImageActivity.this, "上传失败", 3000).show();
				finish();
				break;

			}
		}

	};
}
