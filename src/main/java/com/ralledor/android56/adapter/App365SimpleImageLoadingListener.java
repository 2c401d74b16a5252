package com.ralledor.android56.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.ralledor.android56.component.CustomProgressDialog;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Shows a progress dialog while an image loads, then binds the bitmap itself when loading
 * completes; a failed or cancelled load only closes the dialog. The target view must be an
 * ImageView, or the cast throws.
 */
public class App365SimpleImageLoadingListener extends SimpleImageLoadingListener {

	private CustomProgressDialog progressDialog;

	@Override
	public void onLoadingStarted(String imageUri, View view) {
		showProgress(view.getContext(), "loading...", true);
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		if (progressDialog != null && progressDialog.isShowing() == true) {
			progressDialog.dismiss();
		}

		ImageView imageView = (ImageView) view;
		imageView.setImageBitmap(loadedImage);
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		if (progressDialog != null && progressDialog.isShowing() == true) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
		if (progressDialog != null && progressDialog.isShowing() == true) {
			progressDialog.dismiss();
		}
	}

	public void showProgress(Context context, String msg, boolean canBack) {
		if (progressDialog != null) {
			// Cancel any earlier dialog first so at most one stays on screen.
			progressDialog.cancel();
		}

		progressDialog = new CustomProgressDialog(context, msg);
		progressDialog.show();
	}
}
