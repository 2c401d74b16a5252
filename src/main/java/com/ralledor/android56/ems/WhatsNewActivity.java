/*
 * Presents a three-page introduction with a dot for each page, then leads on to login. onCreate
 * resolves the normal and selected dot drawables from theme attributes and fills the pager.
 * WhatsNewOnPageChangeListener marks the dot of the selected page. toLoginActivity records that
 * the intro has been seen and starts LoginActivity, whose result is passed back, while the back
 * key ends the intro with result 3.
 */
package com.ralledor.android56.ems;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.ralledor.android56.BaseActivity;
import com.ralledor.android56.adapter.MyPagerAdapter;
import com.ralledor.android56.base.LoginActivity;

import java.util.ArrayList;

public class WhatsNewActivity extends BaseActivity {

	private ViewPager mViewPager;
	private ImageView mPage0;
	private ImageView mPage1;
	private ImageView mPage2;
	private int id_dot_normal;
	private int id_dot_selected;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.lb_activity_whatsnew);
		
		TypedValue typedValue = new TypedValue();
		// The same TypedValue is reused, and each resolveAttribute call overwrites it, so each id
		// is copied out before the next call.
		getTheme().resolveAttribute(R.attr.whats_new_gallery_dot_normal, typedValue, true);
		id_dot_normal = typedValue.resourceId;		
		getTheme().resolveAttribute(R.attr.whats_new_gallery_dot_selected, typedValue, true);
		id_dot_selected = typedValue.resourceId;	
		
		mViewPager = (ViewPager) findViewById(R.id.whatsnew_viewpager);
		mViewPager.setOnPageChangeListener(new WhatsNewOnPageChangeListener());
		mPage0 = (ImageView) findViewById(R.id.page0);
		mPage1 = (ImageView) findViewById(R.id.page1);
		mPage2 = (ImageView) findViewById(R.id.page2);
		
		LayoutInflater mLi = LayoutInflater.from(this);
		View view1 = mLi.inflate(R.layout.ems_whats_new_gallery_one, null);
		View view2 = mLi.inflate(R.layout.ems_whats_new_gallery_two, null);
		View view3 = mLi.inflate(R.layout.ems_whats_new_gallery_three, null);
		
		ArrayList<View> views = new ArrayList<View>();
		views.add(view1);
		views.add(view2);
		views.add(view3);
		
		// Page order follows the list order, so page indices 0 to 2 match the dots page0 to page2.
		MyPagerAdapter mPagerAdapter = new MyPagerAdapter(views);
		mViewPager.setAdapter(mPagerAdapter);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back ends the intro with result 3, distinct from the login results relayed in
        // onActivityResult. Returning false after finish leaves the key event unconsumed.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
        	setResult(3);
        	finish();
        	
        	return false;
        }
        
        return super.onKeyDown(keyCode, event);
    }
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Login results of 1 or more are relayed, as in StartupActivity. Other results, including
		// RESULT_OK (-1), leave the intro open.
		if (requestCode == 2 && resultCode >= 1) {
			setResult(resultCode);
			finish();
		}
	}
	
	public void toLoginActivity(View v) {
		SharedPreferences spf = this.getSharedPreferences("android56", MODE_PRIVATE);
		// commit writes the flag synchronously before LoginActivity starts, so is_first_enter is
		// already false if the app stops during login.
		spf.edit().putBoolean("is_first_enter", false).commit();
        
		Intent it = new Intent(this, LoginActivity.class);
		startActivityForResult(it, 2);
	}
	
	public class WhatsNewOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int page) {
			// Exactly one dot gets the selected image and the others the normal one. No dot is set
			// before the first page change, so the starting images are whatever the layout gives
			// page0 to page2. Any page outside 0 to 2 changes nothing.
			switch(page) {
			case 0:
				mPage0.setImageDrawable(getResources().getDrawable(id_dot_selected));
				mPage1.setImageDrawable(getResources().getDrawable(id_dot_normal));
				mPage2.setImageDrawable(getResources().getDrawable(id_dot_normal));
				break;
			case 1:
				mPage0.setImageDrawable(getResources().getDrawable(id_dot_normal));
				mPage1.setImageDrawable(getResources().getDrawable(id_dot_selected));
				mPage2.setImageDrawable(getResources().getDrawable(id_dot_normal));
				break;
			case 2:
				mPage0.setImageDrawable(getResources().getDrawable(id_dot_normal));
				mPage1.setImageDrawable(getResources().getDrawable(id_dot_normal));
				mPage2.setImageDrawable(getResources().getDrawable(id_dot_selected));
				break;
			}
		}
		
	}
	
}
