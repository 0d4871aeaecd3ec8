/*
 * Prepares a picture for upload. It decodes the picture down-sampled and then rotates and scales
 * it with one matrix to fit the target box. Next it lowers the JPEG quality step by step toward
 * the size limit and writes the result under lexing/cache on external storage. The cached file
 * keeps the source file's name.
 */
package com.lorbenix.lexing.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 把要上传的图片缩小、旋转后压缩为JPEG，缓存到外部存储
 */
public class ImagesCacheUtil {

	/**
	 * @param needSize   缓存文件的最大大小，单位KB
	 * @param needWidth  最大宽度
	 * @param needHeight 最大高度
	 * @param uri        原图
	 * @param degree     旋转角度，0表示不旋转
	 * @return 缓存文件路径
	 * @throws IOException 读不出原图或写不了缓存时
	 */
	public static String cache(long needSize, int needWidth, int needHeight, Uri uri, int degree)
			throws IOException {
		String path = uri.getPath();
		Bitmap bitmap = BitmapUtil.getBitmapByPath(path, BitmapUtil.getOptions(path), needWidth, needHeight);
		if (bitmap == null) {
			throw new IOException("图片无法读取: " + uri);
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		// 旋转90度或270度时宽高互换
		boolean turned = degree % 180 != 0;
		int width = turned ? bitmap.getHeight() : bitmap.getWidth();
		int height = turned ? bitmap.getWidth() : bitmap.getHeight();
		// Capped at 1, so a picture already inside the box is never enlarged.
		float scale = Math.min(1f, Math.min((float) needWidth / width, (float) needHeight / height));
		// postScale applies after the rotation, which is why the limits are compared with the
		// rotated width and height: 800 by 600 turned 90 degrees is 600 by 800, and a 480 by 480
		// box gives scale 0.6.
		matrix.postScale(scale, scale);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int quality = 100;
		// Quality runs 100, 90 and down to 10; the loop stops at 10 even if the JPEG is still
		// larger than needSize KB, so the limit is not guaranteed.
		do {
			out.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			quality -= 10;
		} while (out.size() > needSize * 1024 && quality > 0);

		File dir = new File(Environment.getExternalStorageDirectory(), "lexing/cache");
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("无法创建缓存目录: " + dir);
		}
		// A cached file with the same name is overwritten.
		File file = new File(dir, new File(path).getName());
		FileOutputStream fos = new FileOutputStream(file);
		try {
			out.writeTo(fos);
		} finally {
			fos.close();
		}
		return file.getPath();
	}
}
