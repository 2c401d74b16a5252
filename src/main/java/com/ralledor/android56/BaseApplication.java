/*
 * Application subclass that sets up the shared image loader once at startup and hands out two
 * lazily built image display option sets, one with normal and one with big placeholders. It also
 * keeps the class name of the last started activity, which BaseActivity.onStart writes and
 * getStartFrom turns into a small code.
 */
package com.ralledor.android56;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class BaseApplication extends Application {
	/**
	 * Built on the first call to its getter and reused by every later caller.
	 */
	private static DisplayImageOptions displayImageOptions = null;
	private static DisplayImageOptions displayBigImageOptions = null;
	
	private String prevActivityName = null;
	
	@Override
	public void onCreate() {
		super.onCreate();

		
        // The ImageLoader singleton is initialized only here, so it must run before any screen
        // loads an image.
        initImageLoader(getApplicationContext());
	}
	
	public static DisplayImageOptions getDisplayImageOptions() {
		if (displayImageOptions == null) {
			displayImageOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.icon_image_loading)
					.showImageForEmptyUri(R.drawable.icon_image_loading_failed)
					.showImageOnFail(R.drawable.ic_launcher)
					.cacheInMemory(true).cacheOnDisk(true)
					.resetViewBeforeLoading(true).build();
		}
		return displayImageOptions;
	}
	
	public static DisplayImageOptions getDisplayBigImageOptions() {
		if (displayBigImageOptions == null) {
			displayBigImageOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.icon_image_loading_big)
					.showImageForEmptyUri(R.drawable.icon_image_loading_failed_big)
					.showImageOnFail(R.drawable.ic_launcher)
					.cacheInMemory(true).cacheOnDisk(true)
					.resetViewBeforeLoading(true).build();
		}
		return displayBigImageOptions;
	}

	public void initImageLoader(Context context) {
		// Runs below normal thread priority, keeps one cached size per image in memory, and holds
		// at most 60 disk files named by an MD5 of the URI. LIFO makes the most recent request
		// load first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheFileCount(60)
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.writeDebugLogs()
				.build();
		ImageLoader.getInstance().init(config);
	}
	
	public void setPrevActivityName(String activityName) {
		this.prevActivityName = activityName;
	}
	
	public String getPrevActivityName() {
		return this.prevActivityName;
	}
	
	/**
	 * Returns 1 when no name is recorded or it ends with "MainActivity", 2 for "StartupActivity"
	 * and 3 for "LoginActivity". Any other name falls through both inner tests and returns 0. For
	 * example, "com.ralledor.android56.LoginActivity" gives 3.
	 */
	public int getStartFrom() {
		int rtnValue = 0;
		
		if (prevActivityName != null && !prevActivityName.endsWith("MainActivity")) {
			if (prevActivityName.endsWith("StartupActivity")) {
				rtnValue = 2;
			} else if (prevActivityName.endsWith("LoginActivity")) {
				rtnValue = 3;
			}
		} else {
			rtnValue = 1;
		}
		
		return rtnValue;
	}

}
