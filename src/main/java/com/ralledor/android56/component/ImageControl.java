package com.ralledor.android56.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/** 可拖动、两指缩放的图片控件：由所在界面把触摸事件交给mouseDown/mouseMove/mouseUp */
public class ImageControl extends ImageView {
	/** 缩放后回调(可为null) */
	public interface ICustomMethod {
		void customMethod(float scale);
	}

	private static final int NONE = 0, DRAG = 1, ZOOM = 2;
	private static final float MIN_SCALE = 0.5f, MAX_SCALE = 5f;

	private final Matrix matrix = new Matrix();
	private int mode = NONE;
	private float startX, startY, startDist;
	private float scale = 1f;
	private int statusBarHeight;
	private ICustomMethod callback;

	public ImageControl(Context context) {
		super(context);
	}

	public ImageControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 图片按屏幕宽度缩放后居中显示 */
	public void imageInit(Bitmap bmp, int screenW, int screenH, int statusBarHeight, ICustomMethod cb) {
		this.statusBarHeight = statusBarHeight;
		this.callback = cb;
		setImageBitmap(bmp);
		setScaleType(ScaleType.MATRIX);
		scale = Math.min((float) screenW / bmp.getWidth(), (float) screenH / bmp.getHeight());
		matrix.reset();
		matrix.postScale(scale, scale);
		matrix.postTranslate((screenW - bmp.getWidth() * scale) / 2, (screenH - bmp.getHeight() * scale) / 2);
		setImageMatrix(matrix);
	}

	/** 一指按下开始拖动，两指按下开始缩放 */
	public void mouseDown(MotionEvent event) {
		if (event.getPointerCount() >= 2) {
			startDist = distance(event);
			if (startDist > 10f)
				mode = ZOOM;
		} else {
			startX = event.getRawX();
			startY = event.getRawY() - statusBarHeight;
			mode = DRAG;
		}
	}

	public void mouseMove(MotionEvent event) {
		if (mode == DRAG) {
			float x = event.getRawX(), y = event.getRawY() - statusBarHeight;
			matrix.postTranslate(x - startX, y - startY);
			startX = x;
			startY = y;
			setImageMatrix(matrix);
		} else if (mode == ZOOM && event.getPointerCount() >= 2) {
			float dist = distance(event);
			float f = Math.max(MIN_SCALE / scale, Math.min(MAX_SCALE / scale, dist / startDist));
			float mx = (event.getX(0) + event.getX(1)) / 2, my = (event.getY(0) + event.getY(1)) / 2;
			matrix.postScale(f, f, mx, my);
			scale *= f;
			startDist = dist;
			setImageMatrix(matrix);
			if (callback != null)
				callback.customMethod(scale);
		}
	}

	public void mouseUp() {
		mode = NONE;
	}

	private static float distance(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1), dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
}
