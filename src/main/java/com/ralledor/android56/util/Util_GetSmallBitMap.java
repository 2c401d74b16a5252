/*
 * Decodes a photo file at reduced resolution and saves bitmaps as JPEG files into the camera
 * folder on external storage, through ImageHelper.
 */
package com.ralledor.android56.util;

import java.io.File;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

/** 压缩照片并保存到相机目录，供签收照片上传 */
public class Util_GetSmallBitMap {

	/** 相机照片目录(DCIM/Camera)，压缩后的照片保存在这里 */
	public static File getPhotoDir() {
		return new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
	}

	/** 按目标宽高计算采样率解码图片，缩小到约targetWidth x targetHeight(长边对长边) */
	public static Bitmap compressBySize(String filePath, int targetWidth, int targetHeight) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only outWidth and outHeight, and no pixel memory is allocated.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, opts);
		int w = Math.max(opts.outWidth, opts.outHeight), h = Math.min(opts.outWidth, opts.outHeight);
		int tw = Math.max(targetWidth, targetHeight), th = Math.min(targetWidth, targetHeight);
		// Ceiling division per side, and the larger factor wins: a 4000x3000 photo for 800x600
		// gives 4799/800=5 and 3599/600=5, so 5. The max with 1 covers bounds that could not be
		// read.
		int sample = Math.max(1, Math.max((w + tw - 1) / tw, (h + th - 1) / th));
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(filePath, opts);
	}

	/** 保存为相机目录下的 name.JPEG */
	public static boolean saveSmallBitmap(String name, Bitmap bmp) {
		// A null bitmap returns false without calling ImageHelper.
		return bmp != null && ImageHelper.savePhotoToSDCard(getPhotoDir().getPath(), name + ".JPEG", bmp);
	}
}
