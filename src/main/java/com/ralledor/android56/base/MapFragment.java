/*
 * Shows a map with a marker for the user's position and one marker per service point, using the
 * Baidu map SDK. onCreate runs first and unpacks the "latlnglist" argument into the map centre and
 * parallel lists of position, name, phones, address and distance. onCreateView then initialises
 * the SDK, centres the map and adds markers from those lists, so index i in every list describes
 * the same point. Tapping a marker fills a detail view from the marker's extra bundle and shows it
 * as an info window. Tapping that window offers the point's phone numbers and places a call. The
 * fragment's lifecycle is forwarded to the MapView.
 */
package com.ralledor.android56.base;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ralledor.android56.R;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MapFragment extends Fragment {

	private BaiduMap baiduMap = null;
	private MapView mapView = null;
	private View view = null;
	private LatLng latLng = null;
	/**
	 * Parallel lists filled in one loop in onCreate; an entry is null when its source map lacked
	 * that key.
	 */
	private List<LatLng> pointList = null;
	private List<String> pointNameList = null;
	private List<String> pointPhoneList = null;
	private List<String> pointDestList = null;
	private List<String> pointDistanceList = null;
	private String pointName = null;
	private String pointPhone = null;
	private String pointDest = null;
	private String pointDistance = null;
	private List<Map<String, Object>> latList = null;
	private InfoWindow infoWindow = null;
	private TextView tvPointName = null;
	private TextView tvPointPhone = null;
	private TextView tvPointDest = null;
	private MapStatusUpdate mapStatusUpdate = null;
	// 我当前位置在地图上的标识
	Marker my_site_marker;
	// 我当前位置的经纬度
	private LatLng my_site;
	/**
	 * Set by the chosen dialog item just before callTheNumber reads it.
	 */
	private String num = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i("再进入的是：", "onCreateView");
		// The SDK is initialised before inflating, because the layout contains the MapView.
		SDKInitializer.initialize(getActivity().getApplicationContext());
		view = inflater.inflate(R.layout.map_fragment, container, false);

		// 获取baiduMap对象
		mapView = (MapView) view.findViewById(R.id.bmapview);
		baiduMap = mapView.getMap();
		// 以动画方式将地图中心移到当前位置
		baiduMap.animateMapStatus(mapStatusUpdate);

		addMySite(my_site);
		
		// Points without a position are skipped, but the same index i is still used to read the
		// other lists, keeping them aligned.
		for (int i = 0; i < pointList.size(); i++) {
			if (pointList.get(i) != null) {
				addMarker(pointList.get(i), pointNameList.get(i),
						pointPhoneList.get(i), pointDestList.get(i),
						pointDistanceList.get(i));
			}
		}
		baiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {

				// The own marker's bundle holds only showInfo, so the text views are left
				// untouched. The showInfo branch below shows a second toast, and no info window
				// opens.
				if (marker == my_site_marker) {
					Toast.makeText(getActivity(), "我的位置", Toast.LENGTH_LONG)
							.show();
				}
				// 用弹出框显示网点的名称、电话、地址等信息
				View convertView = view.findViewById(R.id.id_detai_info);
				tvPointName = (TextView) convertView
						.findViewById(R.id.point_name);
				tvPointPhone = (TextView) convertView
						.findViewById(R.id.point_phone);
				tvPointDest = (TextView) convertView
						.findViewById(R.id.point_dest);

				// The name line is only updated when a distance exists; a missing name is shown as
				// an unnamed point.
				if (marker.getExtraInfo().getString("name") != null) {
					if (marker.getExtraInfo().getString("distance") != null) {
						tvPointName.setText(marker.getExtraInfo().getString(
								"name")
								+ " ("
								+ marker.getExtraInfo().getString("distance")
								+ ")");
					}
				} else {
					if (marker.getExtraInfo().getString("distance") != null) {
						tvPointName.setText("未命名网点"
								+ " ("
								+ marker.getExtraInfo().getString("distance")
								+ ")");
					}
				}
				if (marker.getExtraInfo().getString("phone") != null) {
					tvPointPhone.setText(marker.getExtraInfo().getString("phone"));
				}
				if (marker.getExtraInfo().getString("dest") != null) {
					tvPointDest.setText(marker.getExtraInfo().getString("dest"));
				}
				if (marker.getExtraInfo().getString("showInfo") != null) {
					Toast.makeText(getActivity(),
							marker.getExtraInfo().getString("showInfo"),
							Toast.LENGTH_LONG).show();
				}

				// 点击信息窗口时选择电话号码并拨号
				InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener() {

					@Override
					public void onInfoWindowClick() {
						// The phone text may list several numbers separated by commas. For
						// example, "a, b" offers items "a" and " b", and picking the second one
						// dials "b" after trim.
						String phone = (String) tvPointPhone.getText();
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(
								getActivity());
						if (phone.contains(",")) {
							final String[] splitStr = phone.split(",");
							alertDialog
									.setTitle("选择拨号！")
									.setItems(splitStr,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													num = splitStr[which].trim();
													callTheNumber();
												}

											});
						} else {
							final String[] spitStr = { phone };
							alertDialog
									.setTitle("拨号！")
									.setItems(spitStr,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													num = spitStr[which].trim();
													callTheNumber();
												}
											});
						}
						alertDialog
								.setNegativeButton(
										"取消",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).show();
						// The info window closes as soon as the dialog appears, whatever the user
						// chooses.
						baiduMap.hideInfoWindow();
					}
				};

				// Markers carrying showInfo (the own position) get a toast instead of an info
				// window.
				if (marker.getExtraInfo().getString("showInfo") == null) {
					// fromView renders the detail view to a bitmap at this moment, and the -50 y
					// offset lifts the window above the marker.
					infoWindow = new InfoWindow(
							BitmapDescriptorFactory.fromView(convertView),
							marker.getPosition(), -50, listener);

					// 显示infoWindow
					baiduMap.showInfoWindow(infoWindow);
				}
				return true;
			}

		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The MapView needs the fragment's resume, pause and destroy forwarded to manage its
		// rendering.
		mapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	private void callTheNumber() {
		// ACTION_CALL places the call directly rather than opening the dialer, so it needs the
		// CALL_PHONE permission.
		Intent intent = new Intent(Intent.ACTION_CALL);
		Uri data = Uri.parse("tel:" + num);
		intent.setData(data);
		startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("先进入的是：", "onCreate");
		pointList = new ArrayList<LatLng>();
		pointNameList = new ArrayList<String>();
		pointPhoneList = new ArrayList<String>();
		pointDestList = new ArrayList<String>();
		pointDistanceList = new ArrayList<String>();

		// The argument must be a parcelable list whose first element is the List of point Maps.
		ArrayList list = getArguments().getParcelableArrayList("latlnglist");
		// 地图需要的数据，每个Map包含网点的经纬度、名称、电话、地址以及距离
		latList = (List)list.get(0);
		if (latList != null && !latList.isEmpty()) {

			// 取到地图数据时同时取得我的位置
			BDLocation location = (BDLocation) latList.get(0).get("my_location");
			my_site = new LatLng(location.getLatitude(), location.getLongitude());
			// 设置地图中央坐标点
			mapStatusUpdate = MapStatusUpdateFactory.newLatLng(new LatLng(location
					.getLatitude(), location.getLongitude()));// 百度地图以此点为中心;

			for (int i = 0; i < latList.size(); i++) {
				latLng = (LatLng) latList.get(i).get("latlng");
				pointName = (String) latList.get(i).get("name");
				pointPhone = (String) latList.get(i).get("phones");
				pointDest = (String) latList.get(i).get("address");
				// Read under the key "distince" and later stored in marker bundles under
				// "distance".
				pointDistance = (String) latList.get(i).get("distince");
				pointList.add(latLng);
				pointNameList.add(pointName);
				pointPhoneList.add(pointPhone);
				pointDestList.add(pointDest);
				pointDistanceList.add(pointDistance);
			}
		}

	}

	/**
	 * 添加覆盖物，当前点位的网点
	 * @return 添加的标记
	 */
	public Marker addMarker(LatLng latLng, String name, String phone,
			String dest, String distance) {
		// 构建Marker图标
		MarkerOptions option = new MarkerOptions();
		BitmapDescriptor bitmap = BitmapDescriptorFactory
				.fromResource(R.drawable.point_mark1);
		option.icon(bitmap);
		option.position(latLng);
		// Each point marker carries the name, phone, dest and distance keys that the click
		// listener reads back.
		Marker marker = (Marker) baiduMap.addOverlay(option);
		Bundle bundle = new Bundle();
		bundle.putString("name", name);
		bundle.putString("phone", phone);
		bundle.putString("dest", dest);
		bundle.putString("distance", distance);
		marker.setExtraInfo(bundle);
		return marker;
	}

	/**
	 * 在地图显示当前位置
	 * 
	 * @return 当前位置的标记
	 */
	public Marker addMySite(LatLng site) {
		//构建Marker图标
		MarkerOptions option=new MarkerOptions();
		BitmapDescriptor bitmap=BitmapDescriptorFactory.fromResource(R.drawable.icon_progress_node_end);
		option.icon(bitmap);
		option.position(site);
		// Overwritten on each call, so only the most recent own marker is matched in the click
		// listener.
		my_site_marker=(Marker)baiduMap.addOverlay(option);
		Bundle bundle=new Bundle();
		bundle.putString("showInfo", "当前位置");
		my_site_marker.setExtraInfo(bundle);
		return my_site_marker;
	}
	
}
