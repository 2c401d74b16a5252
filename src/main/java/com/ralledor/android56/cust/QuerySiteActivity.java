/*
 * Shows nearby sites as a list first, and a title-bar button swaps the content frame between that
 * list and a map. The list fragment reports its rows through dataTransfer, and those rows are
 * bundled into a new map fragment each time the map is opened. The flag field records which view
 * is showing.
 */
package com.ralledor.android56.cust;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralledor.android56.BaseActivity;
import com.ralledor.android56.R;
import com.ralledor.android56.base.ListFragment;
import com.ralledor.android56.base.MapFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @Description: 网点查询
 */
public class QuerySiteActivity extends BaseActivity implements
		ListFragment.ListFragmentInterface {
	private MapFragment mapFragment = null;
	private ListFragment listFragment = null;
	private TextView textView = null;
	/**
	 * 0 while the list is shown, 1 while the map is shown.
	 */
	private int flag = 0;
	/**
	 * Set only by dataTransfer; until that call it is null, and that null is what gets bundled for
	 * the map.
	 */
	private List<Map<String, Object>> maps;
	private ImageView imageView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.lb_activity_query_site);

		/** 设置自定义title */
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.lb_titlebar_common);
		/** 设置自定义标题栏中标题 */
		textView = (TextView) findViewById(R.id.tv_common_title);
		textView.setText("附近网点");
		setDefaultFragment();
		imageView = (ImageView) findViewById(R.id.changeImageview);
		imageView.setImageResource(R.drawable.change_to_map);
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentManager fManager = getFragmentManager();
				FragmentTransaction transaction = fManager.beginTransaction();
				// A new MapFragment is built on every switch to the map, while the list instance
				// from setDefaultFragment is reused on the way back.
				if (flag == 0) {
					mapFragment = new MapFragment();
					Bundle bundle = new Bundle();
					// The single element of this list is the entire rows list, stored under
					// "latlnglist".
					ArrayList lalList = new ArrayList();
					lalList.add(maps);
					bundle.putParcelableArrayList("latlnglist", lalList);
					mapFragment.setArguments(bundle);
					transaction.replace(R.id.framelayout, mapFragment);
					imageView.setImageResource(R.drawable.bulleted_list);
					textView.setText("地图网点");
				}
				if (flag == 1) {
					transaction.replace(R.id.framelayout, listFragment);
					imageView.setImageResource(R.drawable.change_to_map);
					textView.setText("附近网点");
				}
				// Flips 0→1→0 after whichever branch ran; because flag only holds 0 or 1, exactly
				// one branch runs per click.
				flag = (flag + 1) % 2;
				transaction.commit();
			}

		});

		ImageView imageButton = (ImageView) findViewById(R.id.iv_common_return);
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				QuerySiteActivity.this.finish();
			}
		});
	}

	/**
	 * 设置默认的Fragment
	 */
	private void setDefaultFragment() {
		// Called from onCreate; it creates the listFragment that the toggle later puts back into
		// the frame.
		FragmentManager fManager = getFragmentManager();
		FragmentTransaction transaction = fManager.beginTransaction();
		listFragment = new ListFragment();
		transaction.replace(R.id.framelayout, listFragment);
		transaction.commit();
	}

	@Override
	public void dataTransfer(List<Map<String, Object>> data) {
		// Keeps a reference to the list the fragment passes in, not a copy.
		maps = data;
	}

}
