/*
 * Displays the web page whose URL comes from the "fileName" intent extra, under a custom title bar
 * showing the "title" extra. JavaScript and zoom are enabled, and a percentage loading hint clears
 * once loading completes.
 */
package com.ralledor.android56.base;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralledor.android56.BaseActivity;
import com.ralledor.android56.R;

/**
 * 此类可显示指定的网页
 */
public class QueryWebPageActivity extends BaseActivity {

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The feature must be requested before setContentView, and setFeatureInt applied after it,
		// or the custom title bar is not installed.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.lb_activity_query_web_page);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.lb_titlebar_web);
		String url = getIntent().getStringExtra("fileName");
		String title = getIntent().getStringExtra("title");
		TextView tvTitle = (TextView) findViewById(R.id.tv_common_title);
		tvTitle.setText(title);
		final TextView tvLoadingHint = (TextView) findViewById(R.id.tv_loading_hint);
		ImageView ivReturn = (ImageView) findViewById(R.id.iv_common_return);
		ivReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		WebView wv = (WebView) findViewById(R.id.wv_delivery_standard);
		// 当向 WebView 添加一个 WebViewClient 对象后，WebView 委托 WebViewClient 加载
		// URL，而不是弹出用户选择默认浏览器的 Activity 页面，使 WebView
		// 对象对加載页面的行为有更好的控制。
		wv.setWebViewClient(new WebViewClient());
		// 通过 WebSettings 对象设置WebView 相关设置
		WebSettings webSettings = wv.getSettings();
		// 设置是否支持 JavaScript 脚本语句,必须设置
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		wv.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int progress)
			{
				// progress runs 0 to 100; at 45 the hint shows 45 followed by a percent sign,
				// since %% escapes it, and at 100 it clears.
				if(progress>=100){
					tvLoadingHint.setText("");
				}
				else{
					tvLoadingHint.setText(String.format("完成：%s%%", progress));
				}
			}
		});
		// Loading starts only after the clients and settings are in place, so the first progress
		// callbacks reach the hint.
		wv.loadUrl(url);
	}
}
