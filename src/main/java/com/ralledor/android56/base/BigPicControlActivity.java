/*
 * Shows the MyContext picture in an ImageControl sized to the screen area below the status bar,
 * and forwards touch events to it so it can react to one or two fingers.
 */
package com.ralledor.android56.base;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.Toast;

import com.ralledor.android56.BaseActivity;
import com.ralledor.android56.MyContext;
import com.ralledor.android56.R;
import com.ralledor.android56.component.ImageControl;

public class BigPicControlActivity extends BaseActivity {
	ImageControl imageControl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bigpic_control);
		initView();
	}

	private void initView() {
		imageControl = (ImageControl) findViewById(R.id.imageControl_big_pic);
		imageControl.setImageBitmap(MyContext.getPicture());
		Bitmap bmp = null;
		// A copy of the drawing cache is preferred when one exists; otherwise the bitmap behind
		// the current drawable is used.
		if (imageControl.getDrawingCache() != null) {
			bmp = Bitmap.createBitmap(imageControl.getDrawingCache());
		} else {
			bmp = ((BitmapDrawable) (imageControl.getDrawable())).getBitmap();
		}
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;// 获取状态栏高度

		int screenW = getWindowManager().getDefaultDisplay().getWidth();// 获取屏幕宽和高
		// The usable height excludes the status bar; for example, a 1920 px display with a 75 px
		// status bar gives 1845.
		int screenH = getWindowManager().getDefaultDisplay().getHeight()
				- statusBarHeight;
		if (bmp != null)
			imageControl.imageInit(bmp, screenW, screenH, statusBarHeight, null);
		else
			Toast.makeText(BigPicControlActivity.this, "图片加载失败", Toast.LENGTH_SHORT)
					.show();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Masking removes the pointer index bits so that a second finger's ACTION_POINTER_DOWN
		// matches its case; pointer-up and cancel events are not forwarded.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:// 手指按下屏幕
			imageControl.mouseDown(event);
			break;
		case MotionEvent.ACTION_UP:// 当触点松开时
			imageControl.mouseUp();
			break;
		case MotionEvent.ACTION_MOVE:// 由一个或多个事件触发
			imageControl.mouseMove(event);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:// 当屏幕上已经有触点（手指），再有一个触点压下屏幕
			imageControl.mouseDown(event);// 两点模式
			break;
		}
		return super.onTouchEvent(event);
	}
}
