/*
 * Shows a Baidu map, keeps the device position updated, geocodes a typed destination address and
 * hands both points to Baidu turn-by-turn navigation. onCreate wires the views, reads the
 * cargo-detail map and location key from the intent, starts periodic location updates, requests
 * geocoding of the address field and initialises the navigation SDK. Location fixes arrive in
 * MyLoctionListener, which stores each position twice: in bd09ll for the map and converted to gcj
 * for navigation. The geocode callback stores the destination in endLatLng. launchNavi, run from
 * the search button, needs navigation initialised and endLatLng set before it plans a route, and
 * the lifecycle callbacks forward to the map view and route-guide manager.
 */
package com.ralledor.android56.ems;

import android.app.Activity;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralledor.android56.map.GpsManager;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.navisdk.adapter.BNRouteGuideManager;
import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.baidu.navisdk.adapter.BaiduNaviManager;
import com.baidu.navisdk.model.datastruct.LocData;
import com.baidu.navisdk.model.datastruct.SensorData;
import com.baidu.navisdk.ui.routeguide.BNavigator;
import com.baidu.navisdk.ui.routeguide.IBNavigatorListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MapActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "MapActivity";
    /**
     * Intent extra naming the prefix used for data lookups; when it is absent, ORIGIN_LOC_KEY is
     * used.
     */
    public static final String LOCATION_KEY = "location";
    public static final String ORIGIN_LOC_KEY = "origin";

    public static final String DEST_LOC_KEY = "dest";

    /**
     * Intent extra holding a serializable map whose keys are the location key plus a suffix, e.g.
     * origin_city_name or origin_location_name.
     */
    public static final String CARGO_DETAIL_KEY = "cargo_detail";
    private EditText txt_address;
    private MapView mapView = null;
    private BaiduMap baiduMap = null;
    private GeoCoder geoCoder = null;
    private String city_name;
    private String district_name;
    private String province_name;
    /**
     * Cargo detail from the intent, or an empty immutable map when none was sent, so later get
     * calls return null instead of throwing.
     */
    private Map<String, Object> data;
    private String locKey;
    private ImageView btn_search;
    private ImageView btn_back;
    /**
     * Destination in bd09ll, written only by a successful geocode result; launchNavi will not plan
     * a route while it is null.
     */
    private LatLng endLatLng;
    private BNRoutePlanNode endNode;
    /**
     * Latest fix converted to gcj for route planning; startLatLng holds the same fix unconverted
     * for map display.
     */
    private LatLng nowLatlang;
    private GpsManager gpsManager;
    private PoiDetailResult poi;
    private LatLng startLatLng;
    LocationClient myLocationClient;
    MyLoctionListener myLoctionListener;
    String authinfo = null;

    /**
     * Receives the outcome of BaiduNaviManager.init. Each callback only shows a toast;
     * onAuthResult takes the success branch for status 0 and appends the SDK message otherwise.
     */
    BaiduNaviManager.NaviInitListener naviInitListener =new BaiduNaviManager.NaviInitListener() {
        @Override
        public void onAuthResult(int status, String msg) {
            if (status == 0) {
                Toast.makeText(MapActivity.this, "key值校验成功！", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(MapActivity.this, "key值校验失败！" + msg, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void initSuccess() {
            Toast.makeText(MapActivity.this, "百度导航初始化成功！", Toast.LENGTH_SHORT).show();

        }

        @Override
        public void initStart() {
            Toast.makeText(MapActivity.this, "开始百度导航初始化！", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void initFailed() {
            Toast.makeText(MapActivity.this, "百度导航初始化失败！", Toast.LENGTH_SHORT).show();
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ems_activity_map);

        mapView = (MapView) findViewById(R.id.bmapView);
        baiduMap = mapView.getMap();

        txt_address = (EditText) findViewById(R.id.txt_address);
        // Pre-fills the address box from detailLocation; that text is what locateAddress geocodes.
        txt_address.setText(getIntent().getStringExtra("detailLocation"));
        btn_search  = (ImageView) findViewById(R.id.btn_search);
        btn_search.setImageDrawable(this.getResources().getDrawable(R.drawable.roads));
        btn_search.setOnClickListener(this);
        btn_back = (ImageView) findViewById(R.id.btn_back);
        btn_back.setImageDrawable(this.getResources().getDrawable(R.drawable.icon_activity_return));
        btn_back.setOnClickListener(this);
        geoCoder = GeoCoder.newInstance();
        data = (Map<String, Object>) getIntent().getSerializableExtra(CARGO_DETAIL_KEY);
        if (data == null) {
            data = Collections.EMPTY_MAP;
        }

        locKey = getIntent().getStringExtra(LOCATION_KEY);
        if (locKey == null) {
            locKey = ORIGIN_LOC_KEY;
        }
        getMyLoction();
        locateAddress();

        initNavi();
        // Both callbacks ignore null or errored results. A geocode hit sets the destination, drops
        // a destination marker and pans the map to it; a reverse hit only records the province,
        // city and district names.
        OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() {
            // 地理编码查询结果回调函数
            @Override
            public void onGetGeoCodeResult(GeoCodeResult result) {
                if (result != null && (result.error == SearchResult.ERRORNO.NO_ERROR)) {

                    endLatLng = new LatLng(result.getLocation().latitude, result.getLocation().longitude);
                    addMarker(endLatLng,2);
                    moveBaiduMap(endLatLng);
                }
            }

            // 反地理编码查询结果回调函数
            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                if (result == null || (result.error != SearchResult.ERRORNO.NO_ERROR)) {
                    return;
                }
                ReverseGeoCodeResult.AddressComponent addr = result.getAddressDetail();
                province_name = addr.province;
                city_name = addr.city;
                district_name = addr.district;
            }
        };
        geoCoder.setOnGetGeoCodeResultListener(listener);
        // The address is geocoded again once the listener is attached, but only when the cargo
        // detail holds a location name for this key. For example, with locKey origin the entry
        // origin_location_name must be non-null.
        if (!(data.get(locKey + "_location_name") == null)) {
            locateAddress();
        }
    }

    private void initNavi() {
        // Passes the external storage root as the SDK directory, or null when storage is not
        // mounted. Progress and outcome come back through naviInitListener.
        BaiduNaviManager.getInstance().init(this, getSdcardDir(), "com.ralledor.android56", naviInitListener,null);
    }
    private String getSdcardDir() {
        if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory().toString();
        }
        return  null;
    }

    private void getMyLoction() {
        // Configures GPS, full address info, bd09ll coordinates and a scan span of 5000 with
        // caching disabled, then starts the client so repeated fixes reach MyLoctionListener.
        myLocationClient = new LocationClient(this);
        myLoctionListener = new MyLoctionListener();
        myLocationClient.registerLocationListener(myLoctionListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        option.setAddrType("all");
        option.setCoorType("bd09ll"); // 设置坐标类型
        option.setScanSpan(5000);

        option.disableCache(true);
        myLocationClient.setLocOption(option);
        myLocationClient.start();

    }

    /**
     * Starts an asynchronous reverse geocode; the names come back in onGetReverseGeoCodeResult,
     * not as a return value.
     */
    private void reverseGeoCode(Location loc) {
        double lat = loc.getLatitude();
        double lng = loc.getLongitude();
        LatLng ll = new LatLng(lat, lng);
        geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(ll));
    }

    @Override
    protected void onDestroy() {
        // The route-guide manager is told first, then the activity; after that the geocoder and
        // map view are released and the location client is stopped so no further fixes call into
        // the destroyed map.
        BNRouteGuideManager.getInstance().onDestroy();
        super.onDestroy();

        geoCoder.destroy();
        mapView.onDestroy();
        myLocationClient.stop();

    }
    @Override
    protected void onResume() {
        // The map view and route-guide manager mirror the activity's resume and pause so they
        // follow its visible state.
        BNRouteGuideManager.getInstance().onResume();
        super.onResume();
        mapView.onResume();

    }

    @Override
    protected void onStop() {
        BNRouteGuideManager.getInstance().onStop();
        super.onStop();
    }
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        BNRouteGuideManager.getInstance().onPause();

    }

    @Override
    public void onClick(View v) {
        // The search button starts navigation rather than a search; the back button just closes
        // the activity.
        if (v.getId() == R.id.btn_search) {
            Toast.makeText(MapActivity.this, "准备开始导航", Toast.LENGTH_SHORT).show();
            launchNavi();
        }
        else if(v.getId() == R.id.btn_back) {
            finish();
        }
    }

    private void launchNavi() {
        // Nothing happens at all until BaiduNaviManager reports that initialisation is done.
        if (BaiduNaviManager.isNaviInited()) {
            List<BNRoutePlanNode> nodes = new ArrayList<BNRoutePlanNode>();
            // When no fix has arrived yet, a toast asks for GPS and no start node is added; the
            // destination check below runs either way.
            if (nowLatlang != null) {
                // BNRoutePlanNode takes longitude before latitude, so the pair is swapped relative
                // to LatLng.
                BNRoutePlanNode startNode = new BNRoutePlanNode(nowLatlang.longitude, nowLatlang.latitude, "深圳", "起点");
                    nodes.add(startNode);
            } else {
                Toast.makeText(MapActivity.this, "请检查是否已打开GPS!", Toast.LENGTH_LONG).show();
            }
                if (endLatLng != null) {
                    // The name and label strings here are fixed text; only the coordinates vary
                    // between calls.
                    // The destination is converted as the start is, so both nodes are in gcj.
                    BDLocation endLocation = new BDLocation();
                    endLocation.setLatitude(endLatLng.latitude);
                    endLocation.setLongitude(endLatLng.longitude);
                    endLocation = LocationClient.getBDLocationInCoorType(endLocation, "bd09ll2gcj");
                    BNRoutePlanNode endNode = new BNRoutePlanNode(endLocation.getLongitude(), endLocation.getLatitude(), "深圳", "起点");
                    nodes.add(endNode);
                    // Route planning is asynchronous: onJumpToNavigator runs when a route is
                    // found, and onRoutePlanFailed runs when it is not.
                    BaiduNaviManager.getInstance().launchNavigator(this, nodes, 1, true, new BaiduNaviManager.RoutePlanListener() {
                        @Override
                        public void onJumpToNavigator() {
                            Toast.makeText(MapActivity.this, "路线规划成功！", Toast.LENGTH_SHORT).show();
                            // On Honeycomb and later the route-guide manager builds the guidance
                            // view, which replaces the map layout when non-null; the activity
                            // finishes when guidance ends.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                View nMap = BNRouteGuideManager.getInstance().onCreate(MapActivity.this, new BNRouteGuideManager.OnNavigationListener() {
                                    @Override
                                    public void onNaviGuideEnd() {
                                        finish();
                                    }

                                    @Override
                                    public void notifyOtherAction(int actionType, int arg1, int arg2, Object obj) {
                                    }
                                });
                                if (nMap != null) {
                                    setContentView(nMap);

                                }
                            }

                            // The listener is set before startNav so page-jump events are caught.
                            // Only onPageJump acts: it finishes the activity when jumpTiming is 1
                            // or 2 and ignores other values.
                            BNavigator.getInstance().setListener(new IBNavigatorListener() {

                                @Override
                                public void onYawingRequestSuccess() {

                                }

                                @Override
                                public void onYawingRequestStart() {

                                }

                                @Override
                                public void onPageJump(int jumpTiming, Object arg) {
                                    if (1 == jumpTiming) {
                                        finish();
                                    } else if (2 == jumpTiming) {
                                        finish();
                                    }

                                }

                                @Override
                                public void notifyViewModeChanged(int mode) {
                                }

                                @Override
                                public void notifyStartNav() {

                                }

                                @Override
                                public void notifySensorData(SensorData data) {

                                }

                                @Override
                                public void notifyOtherAction(int actionType, int arg1, int arg2, Object obj) {

                                }

                                @Override
                                public void notifyNmeaData(String data) {

                                }

                                @Override
                                public void notifyLoacteData(LocData data) {

                                }

                                @Override
                                public void notifyGPSStatusData(int status) {

                                }
                            });
                            BNavigator.getInstance().startNav();

                        }

                        @Override
                        public void onRoutePlanFailed() {
                            Toast.makeText(MapActivity.this, "路线规划失败！", Toast.LENGTH_SHORT).show();

                        }
                    });
                }
                else {
                    // Reached when the address geocode has not produced a destination yet, so the
                    // user is asked to wait and try again.
                    Toast.makeText(MapActivity.this, "正在解析终止地，请稍后！", Toast.LENGTH_LONG).show();
                }

        }
        }

    /**
     * Geocodes the address box text in the city stored under locKey plus _city_name, or in a fixed
     * fallback city when that entry is missing. For example, with locKey dest the lookup key is
     * dest_city_name. Empty text sends no request, and results arrive in onGetGeoCodeResult.
     */
    private void locateAddress() {
        String addr = txt_address.getText().toString();

        if (addr != null && !"".equals(addr)) {
            String city_name = (String) data.get(locKey
                    + "_city_name");
            if (city_name == null) {
                city_name = "石家庄";
            }
            geoCoder.geocode(new GeoCodeOption().city(city_name)
                    .address(addr));
        }
    }

    /**
     * Flag 0 uses the own-position icon; flags 1 and 2 share the small marker icon with different
     * titles. Any other flag leaves the options without icon or position, and null is returned
     * only when there is no map.
     */
    public Marker addMarker(LatLng latLng,int flag) {
        MarkerOptions option = new MarkerOptions();
        if (flag == 0) {
            BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.my_location);
            option.icon(bitmap);
            option.position(latLng);
            option.title("我的位置");
        } else if (flag == 1 ) {
            BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_marker_small);
            option.icon(bitmap);
            option.position(latLng);
            option.title("附近车辆");
        } else if (flag == 2) {
            BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_marker_small);
            option.icon(bitmap);
            option.position(latLng);
            option.title("目的地");

        }
        if (baiduMap == null) {
            return null;
        }
        return (Marker) baiduMap.addOverlay(option);
    }

    /**
     * Builds a status with only a target set and animates the map to it; unlike addMarker, it does
     * not check baiduMap for null.
     */
    public void moveBaiduMap(LatLng latLng) {
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.target(latLng);
        MapStatus mapStatus = builder.build();
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mapStatus);
        baiduMap.animateMapStatus(mapStatusUpdate);
    }

    public class MyLoctionListener implements BDLocationListener {

        /**
         * Called for every periodic fix. The raw bd09ll point drives the map display while the gcj
         * conversion is saved for navigation, and each fix re-centres the map and adds one more
         * own-position marker.
         */
        @Override
        public void onReceiveLocation(BDLocation loction) {
            startLatLng = new LatLng(loction.getLatitude(), loction.getLongitude());

            BDLocation startlocation = LocationClient.getBDLocationInCoorType(loction, "bd09ll2gcj");
            nowLatlang = new LatLng(startlocation.getLatitude(), startlocation.getLongitude());


            moveBaiduMap(startLatLng);
            addMarker(startLatLng,0);
        }

    }
}
