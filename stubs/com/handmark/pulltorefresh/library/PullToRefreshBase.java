package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the PullToRefresh library's base view (no registry serves it): wraps a refreshable
 * view; a downward pull started while that view is at its top, released past the threshold,
 * refreshes (onRefresh) until onRefreshComplete().
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private static final int PULL_THRESHOLD_DP = 60;
	protected final T refreshableView;
	private OnRefreshListener<T> onRefreshListener;
	private boolean refreshing;
	private float downY = -1;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the refreshable view shows its first row at the top. */
	protected abstract boolean isReadyForPull();

	/** Shows the refresh state (e.g. in a header). */
	protected abstract void onRefreshStateChanged(boolean refreshing);

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
	}

	/** Starts a refresh as a completed pull does. */
	public final void setRefreshing() {
		if (refreshing) return;
		refreshing = true;
		onRefreshStateChanged(true);
		if (onRefreshListener != null) onRefreshListener.onRefresh(this);
	}

	public final void onRefreshComplete() {
		refreshing = false;
		onRefreshStateChanged(false);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = isReadyForPull() ? ev.getY() : -1;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			return downY >= 0 && ev.getY() - downY > 10 && !refreshing;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = isReadyForPull() ? ev.getY() : -1;
			return downY >= 0;
		}
		if (ev.getAction() == MotionEvent.ACTION_UP && downY >= 0) {
			float pulled = ev.getY() - downY;
			downY = -1;
			// A refresh is decided only at release here; unlike the library, the header does not
			// move with the finger during the pull.
			if (pulled > PULL_THRESHOLD_DP * getResources().getDisplayMetrics().density) setRefreshing();
			return true;
		}
		return downY >= 0;
	}
}
