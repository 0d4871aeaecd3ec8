/*
 * Two-step image decoding: getOptions reads only the size into an Options object, and
 * getBitmapByPath uses that size to pick a power-of-two sample size before decoding. The Options
 * passed in must come from getOptions, because outWidth and outHeight set the sample size.
 */
package com.lorbenix.lexing.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 按路径读取图片尺寸与缩小后的图片
 */
public class BitmapUtil {

	/**
	 * 只读取图片的宽高，不解码像素
	 */
	public static Options getOptions(String path) {
		Options options = new Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		return options;
	}

	/**
	 * 把图片缩小到不超过width和height后解码
	 */
	public static Bitmap getBitmapByPath(String path, Options options, int width, int height)
			throws FileNotFoundException {
		if (!new File(path).exists()) {
			throw new FileNotFoundException(path);
		}
		options.inSampleSize = sampleSize(options.outWidth, options.outHeight, width, height);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 宽高都不大于目标尺寸的最小的2的幂缩小倍数
	 */
	static int sampleSize(int outWidth, int outHeight, int width, int height) {
		int sampleSize = 1;
		// Integer division, doubling until both fit: 1600 by 1200 into 480 by 480 tries 1600, 800
		// and 400 wide, stopping at 4.
		while (outWidth / sampleSize > width || outHeight / sampleSize > height) {
			sampleSize *= 2;
		}
		return sampleSize;
	}
}
