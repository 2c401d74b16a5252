/*
 * Shows the bitmap currently held by MyContext full screen, leaving the view empty if there is
 * none, and closes on any touch.
 */
package com.ralledor.android56.base;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.ralledor.android56.BaseActivity;
import com.ralledor.android56.MyContext;
import com.ralledor.android56.R;

public class BigPicActivity extends BaseActivity {
	ImageView img;
	Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bigpic);
		init();
	}

	public void init() {
		img = (ImageView) findViewById(R.id.full_big_pic);
		bitmap = MyContext.getPicture();
		if (bitmap != null)
			img.setImageBitmap(bitmap);
	}

	/**
	 * Any touch event, including the first down, ends the activity and is reported as consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;

	}
}
