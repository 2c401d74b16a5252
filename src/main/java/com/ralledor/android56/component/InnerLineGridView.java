/*
 * onMeasure replaces the parent's height limit with a very large AT_MOST size, and dispatchDraw
 * paints after the children so the lines sit on top of them.
 */
package com.ralledor.android56.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * GridView that draws thin lines between its cells and measures to its full height, so it can sit
 * inside a ScrollView.
 */
public class InnerLineGridView extends GridView {

	private Paint linePaint;

	public InnerLineGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		linePaint = new Paint();
		linePaint.setColor(Color.LTGRAY);
		linePaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Shifting right by two keeps the size clear of the two high bits a MeasureSpec uses for
		// its mode.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int cols = getNumColumns();
		// Until the columns are resolved the count can be non-positive, and the modulo below would
		// then divide by zero.
		if (cols <= 0) return;
		for (int i = 0; i < getChildCount(); i++) {
			// With 3 columns, for example, children 0 and 1 get a right edge line and child 2,
			// which ends its row, does not.
			View cell = getChildAt(i);
			// Right edge for all but the last column, bottom edge for every cell.
			if ((i + 1) % cols != 0) {
				canvas.drawLine(cell.getRight(), cell.getTop(), cell.getRight(), cell.getBottom(), linePaint);
			}
			canvas.drawLine(cell.getLeft(), cell.getBottom(), cell.getRight(), cell.getBottom(), linePaint);
		}
	}
}
