/*
 * Helpers for scaling bitmaps and saving them as JPEG, plus accessors that forward to the image
 * loader options held by BaseApplication.
 */
package com.ralledor.android56.util;

import java.io.File;
import java.io.FileOutputStream;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.ralledor.android56.BaseApplication;

public class ImageHelper {

	/** 缩放为新的位图 */
	public static Bitmap zoomBitmap(Bitmap src, int w, int h) {
		// Sizes are clamped to at least 1 because createScaledBitmap rejects zero or negative
		// dimensions; filtering smooths the result.
		return Bitmap.createScaledBitmap(src, Math.max(w, 1), Math.max(h, 1), true);
	}

	/** 保存为JPEG文件，目录不存在时创建 */
	public static boolean savePhotoToSDCard(String dirPath, String fileName, Bitmap bmp) {
		File dir = new File(dirPath);
		if (!dir.exists())
			dir.mkdirs();
		try {
			// An existing file with that name is overwritten; any failure, including a directory
			// that could not be created, returns false.
			FileOutputStream out = new FileOutputStream(new File(dir, fileName));
			try {
				return bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static DisplayImageOptions getDisplayImageOptions() {
		return BaseApplication.getDisplayImageOptions();
	}

	public static DisplayImageOptions getDisplayBigImageOptions() {
		return BaseApplication.getDisplayBigImageOptions();
	}
}
