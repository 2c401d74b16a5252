/*
 * Lets the user pick an origin and destination region and an optional cargo weight and volume,
 * then queries freight rates and shows them as generated HTML in a WebView. A click builds a JSON
 * parameter object and passes it to LoadData. LoadData runs the service call on a worker thread
 * and posts the outcome as a Message to the main-looper handler. The handler dismisses the
 * progress dialog, then renders the first returned rate row, shows the "nothing found" text, or
 * toasts an error. The same handler is passed to the location helper and the DAO, so every message
 * it gets, of any kind, dismisses an open dialog first.
 */
package com.ralledor.android56.cust;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralledor.android56.BaseActivity;
import com.ralledor.android56.MsgTypes;
import com.ralledor.android56.R;
import com.ralledor.android56.component.ClearEditText;
import com.ralledor.android56.component.CustomRegionSelectBox;
import com.ralledor.android56.dao.OrderDao;
import com.ralledor.android56.model.ComplexAddress;
import com.ralledor.android56.util.GpsBaiduHelper;
import com.ralledor.android56.util.StringHelper;
import com.baidu.location.BDLocation;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryPriceActivity extends BaseActivity {

	/**
	 * Created by each LoadData call and dismissed by the handler; null until the first query.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Built in onCreate with the shared handler; LoadData uses it from a worker thread, so queries
	 * depend on onCreate having run.
	 */
	private OrderDao dataDao;
	
	private CustomRegionSelectBox crsRegionFrom, crsRegionTo;
	private ClearEditText cetWeight, cetVolume;
	private WebView wvDeliveryPrice;
	private TextView findNothing;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// Android requires window features to be requested before setContentView, so this order
		// cannot be swapped.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.lb_activity_query_price);

		/** 设置自定义title */
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.lb_titlebar_common);
		/** 设置自定义标题栏中标题 */
		TextView textView = (TextView) findViewById(R.id.tv_common_title);
		textView.setText("价格查询");

		ImageView imageButton = (ImageView) findViewById(R.id.iv_common_return);
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findNothing=(TextView)findViewById(R.id.tv_find_nothing);
		crsRegionFrom = (CustomRegionSelectBox)findViewById(R.id.crs_region_from);
		crsRegionTo = (CustomRegionSelectBox)findViewById(R.id.crs_region_to);
		cetWeight = (ClearEditText)findViewById(R.id.cet_cargo_weight);
		cetVolume = (ClearEditText)findViewById(R.id.cet_cargo_volume);
		wvDeliveryPrice = (WebView) findViewById(R.id.wv_delivery_price);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// an external browser.
		wvDeliveryPrice.setWebViewClient(new WebViewClient());
		WebSettings webSettings = wvDeliveryPrice.getSettings();
		webSettings.setJavaScriptEnabled(true);// 可用JS				
		webSettings.setBuiltInZoomControls(false); // 不显示缩放按钮
 		new GpsBaiduHelper(this, handler, 1, true);
 		dataDao = new OrderDao(this,handler);
	}
	


	/**
	 * Shows a modal dialog, then runs the remote call on a fresh single-thread executor so the UI
	 * thread never blocks on the network.
	 */
	private void LoadData(final JSONObject param) {
		try {
			progressDialog = ProgressDialog.show(this, "", "正在查询价格...", true);
			ExecutorService executorService = Executors.newSingleThreadExecutor();
			executorService.submit(new Runnable() {
				public void run() {
					Log.i("请求数据的条件参数：",""+String.valueOf(param));
					Map<String,Object> resultMap = dataDao.serviceInvoke("api.QueryService", 
							"queryFreightRatesExt", param,"价格查询失败!请稍后重试或联系技术支持！");
					Message msg=new Message();
					// Failure is decided only by the presence of the "error_msg" key; any other
					// map counts as success and is passed on whole.
					if(resultMap.containsKey("error_msg"))
					{
						msg.what=MsgTypes.COMMIT_FAILED;
						msg.obj=resultMap.get("error_msg");
					}
					else
					{
						msg.what=MsgTypes.COMMIT_SUCCESS;
						msg.obj=resultMap;
					}
					// Views may only be touched on the main thread, so the worker hands its result
					// over through the main-looper handler.
					handler.sendMessage(msg);
				}
			});
		}
		catch (Exception e) {
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	/**
	 * Bound to the main looper, so handleMessage always runs on the UI thread whichever thread
	 * sent the message.
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			switch (msg.what) {
			case MsgTypes.COMMIT_SUCCESS:
				// Expects "list" to be a JSONArray; only element 0 is rendered, and an empty array
				// hides the WebView.
				JSONArray jsonArray=(JSONArray) ((Map<String, Object>)msg.obj).get("list");
				if(jsonArray.length()==0){
					findNothing.setVisibility(View.VISIBLE);
					wvDeliveryPrice.setVisibility(View.GONE);
				} else {
					findNothing.setVisibility(View.GONE);
					
					StringBuilder sb = createHtmlHead("#eeeeee");
					try {
						JSONObject jb = jsonArray.getJSONObject(0);							
						sb.append("<h3>标准运价</h3>");
						sb.append(String.format("<p>重货价：%.1f元/公斤, 轻货价：%.1f元/方</p>", jb.getDouble("wt_rate"),
								jb.getDouble("vol_rate")));
						sb.append("<p>");
						String firstWeight = jb.getString("min_qty"); // 首重
						sb.append(String.format("首重(%s公斤以下)：%.1f元</br>",StringHelper.TrimTailZero(firstWeight), jb.getDouble("min_amt")));
						// Builds continuation tiers. Example: min_qty "10", qty01 "50", rate01 2.0
						// and qty02 "0" give one span "续重(10-50公斤)：2.0元/公斤", and the loop stops at
						// qty02 because it is not above zero.
						for (int i = 1; i <= 10; i++) { // 最大支持10个区间
							String continueWeight = jb.getString(String.format("qty%02d", i));
							if(Double.valueOf(continueWeight)<=0){
								break;
							}
							sb.append(String.format("<span>续重(%s-%s公斤)：%.1f元/公斤</span>",
									StringHelper.TrimTailZero(firstWeight),StringHelper.TrimTailZero(continueWeight),
									jb.getDouble(String.format("rate%02d", i))));
							// Each tier's upper bound becomes the next tier's lower bound, so the
							// ranges chain without gaps.
							firstWeight=continueWeight;
						}
						sb.append("</p>");
						sb.append(String.format("<p>起运价：%.1f元</p>", jb.getDouble("min_amt")));
						sb.append(String.format("<p>距离：%s公里，时限：%s天</p>", StringHelper.TrimTailZero(jb.getString("km")),jb.getString("transit_time")));

						// The reference section appears only when the response carries "amt".
						if (jb.has("amt")) { // 有参考运费
							sb.append("<h3>参考运费</h3>");
							sb.append(String.format("<p>重量：%s公斤, 运费：%.1f元</p>",
									jb.getString("qty"), jb.getDouble("amt")));
						}
						sb.append("</body>");
						sb.append("</html>");

						wvDeliveryPrice.setVisibility(View.VISIBLE);
						// With a null base URL, the page is loaded as standalone HTML data in
						// UTF-8.
						wvDeliveryPrice.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);
					} catch (JSONException e) {
						Toast.makeText(QueryPriceActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}					
				}
				break;
			case MsgTypes.FETCH_LOCATION_INFO_SUCCESS: {
				BDLocation location = (BDLocation) msg.obj;
				// A null location is ignored; otherwise only its province, city and district names
				// are read.
				if (location != null) { // 有定位信息 
					Log.i("MycontactActivity得到的location的值为：",location.getLatitude()+"----"+location.getLongitude());
					ComplexAddress ca = new ComplexAddress();
					ca.setProvince_name(location.getProvince());
					ca.setCity_name(location.getCity());
					ca.setDistrict_name(location.getDistrict());
				}
			}
				break;
			// All four failure codes share one toast of msg.obj's text; for COMMIT_FAILED that is
			// the server's error_msg value.
			case MsgTypes.COMMIT_FAILED:
			case MsgTypes.NOT_LOGIN_SERVER:
			case MsgTypes.NOT_NETWORK_ENABLE:
			case MsgTypes.HTTP_INVOKE_FAIL:
				Toast.makeText(QueryPriceActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	/**
	 * Checks the origin first, then the destination, returning with a toast at the first one
	 * missing, so no request is sent without both regions.
	 */
	public void onQueryPriceClick(View v) {
		try
		{
			ComplexAddress from = crsRegionFrom.getSelectRegion();
			if(from == null) {
				Toast.makeText(this, "请选择发货城市。", Toast.LENGTH_LONG).show();
				return;
			}
			ComplexAddress to = crsRegionTo.getSelectRegion();
			if(to == null) {
				Toast.makeText(this, "请选择收货城市。", Toast.LENGTH_LONG).show();
				return;
			}
			String weight = cetWeight.getText().toString();
			String volume = cetVolume.getText().toString();
			
			JSONObject param = new JSONObject();
			// Only the district-level ids of the two regions are sent as the route keys.
			param.put("origin_geo_id", from.getDistrict_id());
			param.put("dest_geo_id", to.getDistrict_id());
			// Blank fields are left out, so the key is absent rather than sent as an empty string.
			if(!StringHelper.IsNullOrEmpty(weight))
				param.put("weight", weight);
			if(!StringHelper.IsNullOrEmpty(volume))
				param.put("volume", volume);
			LoadData(param);	
		} catch(JSONException e) {
			Toast.makeText(QueryPriceActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns an open document: the body is left unclosed so the caller can append content and
	 * then close body and html itself.
	 */
	public StringBuilder createHtmlHead(String bgColor) {		
		StringBuilder sb=new StringBuilder();
		sb.append("<!DOCTYPE html>");	
		sb.append("<html>");
		sb.append("<head>");
		sb.append("<meta charset=\"UTF-8\">");
		sb.append("<title>Insert title here</title>");	
		sb.append("<style type=\"text/css\">");
		sb.append("p{text-indent:2em;font-size:1.0em;line-height:1.6em;}");
		sb.append("span{text-indent:2em;display:block;}");
		sb.append("</style>");
		sb.append("</head>");
		sb.append("<body bgcolor=\"" + bgColor + "\">");
		return sb;
	}
}
