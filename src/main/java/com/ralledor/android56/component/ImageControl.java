/*
 * An image view whose matrix is driven by touch events that the host forwards. mouseDown picks
 * drag or zoom mode, mouseMove applies the change since the previous event, and mouseUp ends the
 * gesture.
 */
package com.ralledor.android56.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/** 可拖动、两指缩放的图片控件：由所在界面把触摸事件交给mouseDown/mouseMove/mouseUp */
public class ImageControl extends ImageView {
	/** imageInit最后一个参数的类型(唯一调用者传null) */
	public interface ICustomMethod {
	}

	private static final int NONE = 0, DRAG = 1, ZOOM = 2;

	private final Matrix matrix = new Matrix();
	private int mode = NONE;
	private float startX, startY, startDist;
	private int statusBarHeight;

	public ImageControl(Context context) {
		super(context);
	}

	public ImageControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 图片按屏幕宽度缩放后居中显示 */
	public void imageInit(Bitmap bmp, int screenW, int screenH, int statusBarHeight, ICustomMethod cb) {
		this.statusBarHeight = statusBarHeight;
		setImageBitmap(bmp);
		setScaleType(ScaleType.MATRIX);
		// Scale by the smaller ratio so the whole bitmap fits, then center it; for example, a
		// 1000x500 bitmap on a 500x800 screen gets scale 0.5, size 500x250 and offset (0, 275).
		float scale = Math.min((float) screenW / bmp.getWidth(), (float) screenH / bmp.getHeight());
		matrix.reset();
		matrix.postScale(scale, scale);
		matrix.postTranslate((screenW - bmp.getWidth() * scale) / 2, (screenH - bmp.getHeight() * scale) / 2);
		setImageMatrix(matrix);
	}

	/** 一指按下开始拖动，两指按下开始缩放 */
	public void mouseDown(MotionEvent event) {
		if (event.getPointerCount() >= 2) {
			startDist = distance(event);
			// Fingers closer than 10 px would make later ratios unstable, so zoom starts only
			// beyond that; otherwise the previous mode stays.
			if (startDist > 10f)
				mode = ZOOM;
		} else {
			startX = event.getRawX();
			// Raw screen coordinates minus the status bar height, matching what mouseMove
			// computes.
			startY = event.getRawY() - statusBarHeight;
			mode = DRAG;
		}
	}

	public void mouseMove(MotionEvent event) {
		if (mode == DRAG) {
			float x = event.getRawX(), y = event.getRawY() - statusBarHeight;
			// Translate by the step since the last event, then make this point the new start, so
			// movement accumulates incrementally.
			matrix.postTranslate(x - startX, y - startY);
			startX = x;
			startY = y;
			setImageMatrix(matrix);
		} else if (mode == ZOOM && event.getPointerCount() >= 2) {
			float dist = distance(event);
			// The factor is relative to the previous distance and is applied around the fingers'
			// midpoint.
			float f = dist / startDist;
			float mx = (event.getX(0) + event.getX(1)) / 2, my = (event.getY(0) + event.getY(1)) / 2;
			matrix.postScale(f, f, mx, my);
			startDist = dist;
			setImageMatrix(matrix);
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
