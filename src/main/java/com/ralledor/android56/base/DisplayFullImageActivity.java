/*
 * Opens a zoomable MatrixImageView under a return-only title bar and loads the image at the
 * image_url extra into it through Universal Image Loader, using the large-image display options.
 */
package com.ralledor.android56.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.ralledor.android56.R;
import com.ralledor.android56.component.MatrixImageView;
import com.ralledor.android56.util.ImageHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

public class DisplayFullImageActivity extends Activity {
	/**
	 * origin image view
	 */
	private MatrixImageView ivOriginImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_display_full_image);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_only_return);

		// 设置返回图片的监听事件
		ImageView imageButton = (ImageView) findViewById(R.id.iv_common_return);
		imageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish(); // 返回上个界面
			}
		});
		
		ivOriginImage = (MatrixImageView) findViewById(R.id.iv_orgin_image);

		String imageUrl = getIntent().getStringExtra("image_url");
		
		// displayImage loads asynchronously, so onCreate returns before the picture appears and
		// the return button is usable meanwhile.
		ImageLoader.getInstance().displayImage(imageUrl,ivOriginImage,ImageHelper.getDisplayBigImageOptions());
	}
}
