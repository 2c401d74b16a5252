/*
 * Finds service stations near the device or matching a typed keyword, shows them in a list with
 * their distance, and hands the same rows to the host activity. onCreateView starts a
 * GpsBaiduHelper location request, whose result reaches the main-thread handler. On success the
 * handler stores the location and runs a city/district query through LoadData. LoadData calls the
 * queryStationList service on a worker thread and posts the reply back to the same handler, which
 * builds the rows, passes them to dataTransfer and binds a SimpleAdapter. The search button issues
 * the same kind of query from the typed text, or from the stored location when the text is empty.
 */
package com.ralledor.android56.base;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ralledor.android56.MsgTypes;
import com.ralledor.android56.MyContext;
import com.ralledor.android56.R;
import com.ralledor.android56.dao.OrderDao;
import com.ralledor.android56.util.GpsBaiduHelper;
import com.ralledor.android56.util.StringHelper;
import com.ralledor.android56.util.Util;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListFragment extends Fragment {
	private ListView listView;
	private TextView findNothing;
	private EditText etPhoneCitySite;
	private ProgressDialog progressDialog;
	private OrderDao orderDao;
	private View view = null;
	private ImageView searchButton = null;
	private ListFragmentInterface listFragmentInterface;
	private BDLocation location;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement ListFragmentInterface because the results are delivered to it;
		// attaching to any other activity throws.
		if (!(activity instanceof ListFragmentInterface)) {
			throw new IllegalStateException("ListFragment所在的Activity必须实现ListFragmentInterface接口");
		}
		listFragmentInterface = (ListFragmentInterface) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.list_fragment, container, false);
		listView = (ListView) view.findViewById(R.id.lv_site_list);
		// OrderDao receives the handler, which is a field initializer and so already exists when
		// onCreateView runs.
		orderDao = new OrderDao(getActivity(), handler);
		findNothing = (TextView) view.findViewById(R.id.tv_find_nothing);
		etPhoneCitySite = (EditText) view.findViewById(R.id.et_phone_city_site);
		searchButton = (ImageView) view.findViewById(R.id.imgSearchDetail);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					JSONObject param = new JSONObject();
					String queryCondition;
					if(StringHelper.IsNullOrEmpty(etPhoneCitySite.getText().toString()))
					{
						// With an empty box the query falls back to the stored location. Before a
						// location has arrived, or after it failed, only a hint is shown and
						// nothing is queried.
						if (location==null)
						{
							findNothing.setText("获取当前地理位置失败！请手工输入条件查询。");
							if (findNothing.getVisibility() != View.VISIBLE)
								findNothing.setVisibility(View.VISIBLE);
							return;
						}
						String city = location.getCity();
						String dist = location.getDistrict();
						queryCondition = "(l.city_name like ? or l.district_name like ?)";
						// Both placeholders get a substring pattern, e.g. city Shenzhen becomes
						// %Shenzhen%; the params must stay in the same order as the placeholders
						// in the filter.
						param.put("params", new JSONArray().put("%"+city+"%").put("%"+dist+"%"));
					}					
					else
					{
						// 输入作为参数传给服务端，不拼进查询条件
						String keyWord = "%"+etPhoneCitySite.getText().toString()+"%";
						queryCondition = "(l.city_name like ? or l.district_name like ?";
						queryCondition += " or o.name like ? or c.phones like ?)";
						// The same keyword pattern fills all four placeholders, so it can match
						// city, district, station name or phone.
						param.put("params", new JSONArray().put(keyWord).put(keyWord).put(keyWord).put(keyWord));
					}

					param.put("filter", queryCondition);

					LoadData(param);
				} catch (JSONException e) {
					Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		});

		// Without network no location is requested, so location stays null and the search button
		// can only query typed text.
		if (MyContext.isNetworkEnable(getActivity())) {
			progressDialog = ProgressDialog.show(getActivity(), "", "正在获取当前位置信息...", true);
			new GpsBaiduHelper(getActivity(), handler,1,true);
		} else {
			findNothing.setText("网络不可用！请检查网络连接。");
			if (findNothing.getVisibility() != View.VISIBLE)
				findNothing.setVisibility(View.VISIBLE);
		}

		return view;
	}
	
	private void searchLocation() {
		JSONObject queryParam = new JSONObject();
		try {
			queryParam.put("lat", 22.570742);
			queryParam.put("lng", 113.874333);
			Log.i("经纬度信息：", location.getLatitude()+"和"+location.getLongitude());
			LoadData(queryParam);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public interface ListFragmentInterface {
		// Fragment向Activity传递数据的方法
		void dataTransfer(List<Map<String, Object>> list);
	}

	/**
	 * The progress dialog is shown here and dismissed by the handler on any reply; serviceInvoke
	 * runs on a new single-thread executor so the UI thread is not blocked.
	 */
	private void LoadData(final JSONObject param) {
		try { // 弹出等待对话框
			progressDialog = ProgressDialog.show(getActivity(), "", "正在查询网点...", true);
			ExecutorService executorService = Executors.newSingleThreadExecutor();
			executorService.submit(new Runnable() {
				@Override
				public void run() {
					Map<String, Object> resultMap = orderDao.serviceInvoke("api.QueryService", "queryStationList",
							param, "网点查询失败!请稍后重试或联系技术支持！");
					Log.i("返回的数据是:", "" + resultMap);
					Message msg = new Message();

					// A reply carrying error_msg counts as a failure whatever else it holds, and
					// the message text becomes msg.obj for the toast.
					if (resultMap.containsKey("error_msg")) {
						msg.what = MsgTypes.COMMIT_FAILED;
						msg.obj = resultMap.get("error_msg");
					} else {
						msg.what = MsgTypes.COMMIT_SUCCESS;
						msg.obj = resultMap;
					}
					// 发消息到主线程，实现获取数据和关闭对话框的功能
					handler.sendMessage(msg);
				}
			});
		} catch (Exception e) {
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	Handler handler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			// Every message closes the current dialog first; on location success this closes the
			// location dialog before LoadData opens the query dialog.
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();

			switch (msg.what) {
			case MsgTypes.FETCH_LOCATION_INFO_FAILED:
				findNothing.setText("获取当前地理位置失败！请手工输入条件查询。");
				if (findNothing.getVisibility() != View.VISIBLE)
					findNothing.setVisibility(View.VISIBLE);
				break;
			case MsgTypes.FETCH_LOCATION_INFO_SUCCESS:
				location = (BDLocation) msg.obj;
				Log.i("Location的取值是：",location.getLatitude()+","+location.getLongitude());
				String  city= location.getCity();
				String dist = location.getDistrict();
				try {
					String queryCondition = "(l.city_name like ? or l.district_name like ?)";
					JSONObject param = new JSONObject();
					param.put("filter", queryCondition);
					param.put("params", new JSONArray().put("%"+city+"%").put("%"+dist+"%"));
					LoadData(param);
				} catch (JSONException e) {
					Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}

				break;
			case MsgTypes.NOT_NETWORK_ENABLE:
			case MsgTypes.HTTP_INVOKE_FAIL:
			case MsgTypes.COMMIT_FAILED:
				// These cases expect msg.obj to hold a displayable message.
				Toast.makeText(getActivity(), msg.obj.toString(), Toast.LENGTH_LONG).show();
				break;
			case MsgTypes.COMMIT_SUCCESS:
				Map<String, Object> rstMap = (Map<String, Object>) msg.obj;
				JSONArray jsonArray = (JSONArray) rstMap.get("list");
				List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
				for (int i = 0; i < jsonArray.length(); i++) {
					Map<String, Object> map;
					try {
						// One unparsable row aborts the whole result: a toast is shown and the
						// previous adapter stays in place.
						map = Util.toMap(jsonArray.getJSONObject(i));
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
						return;
					}
					double lat = Double.parseDouble(map.get("latitude").toString());
					double lng = Double.parseDouble(map.get("longitude").toString());
					Map<String, Object> dest = new HashMap<String, Object>();
					dest.put("id", map.get("id"));
					dest.put("name", map.get("name"));
					dest.put("address", map.get("location_name"));
					dest.put("phones", map.get("phones"));
					dest.put("latlng", new LatLng(lat, lng));
					// Each row also carries the station LatLng and the device location, which the
					// adapter does not display but dataTransfer receives.
					dest.put("my_location", location);   // 当前位置
					
					String distinceStr="";
					// A distance is shown only for positive coordinates and a known location,
					// otherwise an empty string. Under 1000 m it is whole metres, e.g. 850.7
					// becomes 850米; otherwise it is kilometres with at most one decimal, e.g. 2360
					// m becomes 2.4公里.
					if (lat > 0 && lng > 0&&location!=null) {
						double distince = DistanceUtil.getDistance(new LatLng(lat, lng),new LatLng(location.getLatitude(), location.getLongitude()));
						if (distince < 1000) {
							
							distinceStr = String.format("%d米", (int) distince);
						} else {
							DecimalFormat nf = new DecimalFormat();
							nf.setMaximumFractionDigits(1);
							distinceStr = nf.format(distince / 1000) + "公里";
						}
					}
					dest.put("distince", distinceStr);
					listItems.add(dest);
				}
				
				// The host gets the list before the adapter is bound, and both use the same list
				// object.
				listFragmentInterface.dataTransfer(listItems);
				SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(), listItems,
						R.layout.lb_item_site_list, new String[] {"name", "distince", "address", "phones"},
						new int[] { R.id.tv_site_name, R.id.tv_site_distance, R.id.tv_site_address,
								R.id.tv_site_phone });
				listView.setAdapter(simpleAdapter);

				// An empty result replaces the hint text, so earlier error text is not left
				// showing.
				if (listItems.size() > 0) {
					findNothing.setVisibility(View.GONE);
				} else {
					findNothing.setText("什么也没有找到哦！请输入合适的查询条件。");
					findNothing.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
			}
		}
	};
}
