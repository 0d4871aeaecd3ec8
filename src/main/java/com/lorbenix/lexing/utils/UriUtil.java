/*
 * Turns a picked image's Uri into a file path: file Uris give their path directly, and any other
 * scheme is looked up through the content resolver.
 */
package com.lorbenix.lexing.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * 由选取图片的Uri得到文件路径
 */
public class UriUtil {

	/**
	 * file类型取其路径，content类型查询MediaStore的DATA列
	 */
	public static String getFilePathFromUri(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		// No provider or a failed query gives null, as does an empty result below.
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			// The cursor is closed whichever way the lookup ends.
			cursor.close();
		}
	}
}
