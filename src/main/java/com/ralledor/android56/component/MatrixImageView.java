/*
 * Each move rebuilds the matrix from savedMatrix plus the total offset or scale since the gesture
 * or the zoom began, rather than adding per-event steps.
 */
package com.ralledor.android56.component;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * ImageView zoomed and panned through its image matrix: one finger drags, two fingers pinch.
 */
public class MatrixImageView extends ImageView {

	private final Matrix matrix = new Matrix();
	private final Matrix savedMatrix = new Matrix();
	private float startX, startY, startDist;
	private boolean zooming;

	public MatrixImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Start from the matrix currently shown, so a new gesture continues from the last
			// result.
			matrix.set(getImageMatrix());
			savedMatrix.set(matrix);
			startX = event.getX();
			startY = event.getY();
			zooming = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			startDist = distance(event);
			if (startDist > 10f) {
				// Rebase on the current matrix so the pinch ratio is measured from this moment.
				savedMatrix.set(matrix);
				zooming = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			matrix.set(savedMatrix);
			if (zooming && event.getPointerCount() > 1) {
				// Ratio to the distance at the second finger's touch; fingers spreading from 200
				// to 300 px scale by 1.5 about their midpoint.
				float scale = distance(event) / startDist;
				matrix.postScale(scale, scale, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
			} else if (!zooming) {
				matrix.postTranslate(event.getX() - startX, event.getY() - startY);
			}
			setImageMatrix(matrix);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			zooming = false;
			break;
		default:
			break;
		}
		// Consuming every event keeps the following move and up events coming to this view.
		return true;
	}

	private static float distance(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
}
