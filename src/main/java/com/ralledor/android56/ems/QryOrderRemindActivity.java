/*
 * Shows a paged list of order reminder records fetched through OrderDao's "queryOrderReminds"
 * call, loading more rows as the user scrolls to the end. onCreate, onQueryClick and
 * onActivityResult each build a query in queryParam and call loadData. loadData runs the call on a
 * background executor and posts the result to handler on the main thread. handler appends the page
 * to listItems, advances offset and rebinds the list. The scroll callbacks compare the last
 * visible position with offset to request the next page, and isUpPullLoad keeps a second scroll
 * load from starting while one is pending.
 */
package com.ralledor.android56.ems;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ralledor.android56.BaseActivity;
import com.ralledor.android56.MsgTypes;
import com.ralledor.android56.dao.OrderDao;
import com.ralledor.android56.util.DatetimeHelper;
import com.ralledor.android56.util.StringHelper;
import com.ralledor.android56.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QryOrderRemindActivity extends BaseActivity implements OnScrollListener {

    /**
     * Number of days added to DatetimeHelper.GetDate() for the default date filters; with 0 the
     * filter starts at that date unchanged.
     */
    public static final int days = 0;

    private EditText txtOrderNo;
    private ProgressDialog progressDialog;

    private View footerMoreView;
    private ListView listView;
    private TextView findNothing;
    private OrderDao orderDao;

    private List<Map<String, Object>> listItems;
    private JSONObject queryParam;
    /**
     * True while a scroll-triggered page load is pending: the footer is shown instead of the
     * progress dialog, and onScrollStateChanged starts no further load.
     */
    private boolean isUpPullLoad = false;

    /**
     * Page size sent as "rows" with every query.
     */
    private int rows = 10;
    /**
     * Count of rows loaded for the current query, which is also the start index sent as "offset"
     * for the next page.
     */
    private int offset = 0;
    /**
     * Total record count reported by the last successful response, used to detect the final page.
     */
    private int totalRows = 0;
    private int pageRows = 0;
    /**
     * Adapter position of the last visible item, footer included, kept current by onScroll.
     */
    private int lastItemIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.lb_activity_qry_order_remind);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.lb_titlebar_common);
        TextView tv = (TextView) findViewById(R.id.tv_common_title);
        tv.setText("催单记录");
        ImageView btn = (ImageView) findViewById(R.id.iv_common_return);
        btn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView = (ListView) findViewById(R.id.lv_order_list);

        txtOrderNo = (EditText) findViewById(R.id.et_order_no);
        findNothing = (TextView) findViewById(R.id.tv_find_nothing);

        // The footer is added once and stays after the data rows, so with N rows loaded it sits at
        // adapter position N.
        LinearLayout parentView = new LinearLayout(this);
        footerMoreView = getLayoutInflater().inflate(
                R.layout.lb_item_load_more, null);
        parentView.addView(footerMoreView);
        listView.addFooterView(parentView);
        listView.setOnScrollListener(this);

        orderDao = new OrderDao(this, handler);
        listItems = new ArrayList<Map<String, Object>>();
        queryParam = new JSONObject();

        try {
            long longDate = DatetimeHelper.AddDateDays(
                    DatetimeHelper.GetDate(), days).getTime();
            // Date values are sent as "$Date{millis}" strings built from the epoch milliseconds.
            queryParam.put("order_date_ge", "$Date{" + longDate + "}");
            queryParam.put("offset", offset);
            queryParam.put("rows", rows);
            loadData(queryParam);
        } catch (JSONException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Shows the blocking dialog only for loads not started by scrolling. The service call runs on
     * a newly created single-thread executor, and its outcome always reaches handler as a Message.
     */
    private void loadData(final JSONObject param) {
        try {
            if (!isUpPullLoad)
                progressDialog = ProgressDialog.show(this, "", "正在查询催单记录...",
                        true);
            ExecutorService executorService = Executors
                    .newSingleThreadExecutor();
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    Map<String, Object> resultMap = orderDao.serviceInvoke(
                            "api.OrderService", "queryOrderReminds", param,
                            "催单记录查询失败!请稍后重试或联系技术支持！");
                    Message msg = new Message();
                    // A result holding "error_msg" becomes COMMIT_FAILED carrying only that text.
                    // Any other result is passed whole as COMMIT_SUCCESS.
                    if (resultMap.containsKey("error_msg")) {
                        msg.what = MsgTypes.COMMIT_FAILED;
                        msg.obj = resultMap.get("error_msg");
                    } else {
                        // handler processes the page only when arg1 is not 101, so 100 marks this
                        // as a data page.
                        msg.arg1 = 100;
                        msg.what = MsgTypes.COMMIT_SUCCESS;
                        msg.obj = resultMap;
                    }
                    handler.sendMessage(msg);
                }
            });
        } catch (Exception e) {
            if (isUpPullLoad) {
                isUpPullLoad = false;
                footerMoreView.setVisibility(View.GONE);
            } else if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Bound to the main looper so list and view updates run on the UI thread. It clears whichever
     * loading indicator is active before looking at the outcome.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            if (isUpPullLoad) {
                isUpPullLoad = false;
                footerMoreView.setVisibility(View.GONE);
            } else if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            if (msg.what == MsgTypes.COMMIT_SUCCESS) {
                Map<String, Object> rstMap = (Map<String, Object>) msg.obj;
                if (msg.arg1 != 101) {
                    // Where the new page starts, used to scroll to it after rebinding; with 10
                    // rows loaded and a page of 10 arriving, offset becomes 20 and the selection
                    // goes to 10.
                    int preOffset = offset;
                    totalRows = Integer.parseInt(rstMap.get("totalRecords")
                            .toString());
                    JSONArray jsonArray = (JSONArray) rstMap.get("list");
                    pageRows = jsonArray.length();
                    // Advanced by the rows actually returned and written back into queryParam, so
                    // the next scroll load asks for the rows that follow.
                    offset += pageRows;
                    try {
                        queryParam.put("offset", offset);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    // Copies each record into a display map. Missing dates show "无", and a missing
                    // reminder type shows "没有指定". A row that can't be converted stops the loop
                    // after a toast; rows already added stay in listItems.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Map<String, Object> map;
                        try {
                            map = Util.toMap(jsonArray.getJSONObject(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(QryOrderRemindActivity.this,
                                    e.getMessage(), Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }
                        Map<String, Object> dest = new HashMap<String, Object>();
                        dest.put("id", map.get("id"));
                        dest.put("order_no", map.get("order_no"));
                        dest.put(
                                "order_date",
                                map.get("order_date") == null ? "无" : DatetimeHelper
                                        .FormatDatetime(map.get("order_date")
                                                .toString(), "yyyy-MM-dd HH:mm"));
                        dest.put("remind_type_name",
                                map.get("remind_type_name") == null ? "没有指定"
                                        : map.get("remind_type_name"));
                        dest.put("remind_date", map.get("remind_date") == null ? "无"
                                : DatetimeHelper
                                .FormatDatetime(map.get("remind_date")
                                                .toString(), "yyyy-MM-dd HH:mm"));
                        dest.put("description", map.get("description"));
                        listItems.add(dest);
                    }
                    // A new adapter is built over the whole accumulated listItems on every page,
                    // which resets the list position, hence the setSelection that follows.
                    @SuppressWarnings("deprecation")
                    SimpleAdapter simpleAdapter = new SimpleAdapter(
                            QryOrderRemindActivity.this, listItems,
                            R.layout.lb_item_qry_order_remind,
                            new String[]{"order_no","order_date",
                                    "remind_type_name", "remind_date",
                                    "description"},
                            new int[]{R.id.tv_order_no,
                                    R.id.tv_order_date,
                                    R.id.tv_remind_type,
                                    R.id.tv_remind_date, R.id.tv_description});
                    listView.setAdapter(simpleAdapter);
                    listView.setSelection(preOffset);
                    // The "nothing found" label shows only when no rows have been loaded for the
                    // current query.
                    if (listItems.size() > 0) {
                        findNothing.setVisibility(View.GONE);
                    } else {
                        findNothing.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // For COMMIT_FAILED, obj is the service's error message text.
                Toast.makeText(QryOrderRemindActivity.this, msg.obj.toString(),
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads only when the list has stopped at its footer (lastItemIndex equals offset), with
        // no load pending. With 20 of 20 rows loaded it shows the last-page toast instead of
        // calling the service.
        if (lastItemIndex == offset && scrollState == OnScrollListener.SCROLL_STATE_IDLE && !isUpPullLoad) {
            if (offset == totalRows)
                Toast.makeText(this, "已经是最后一页了！", Toast.LENGTH_LONG).show();
            else {
                footerMoreView.setVisibility(View.VISIBLE);
                isUpPullLoad = true;
                loadData(queryParam);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // With 10 data rows and the footer in view, firstVisibleItem 4 and visibleItemCount 7 give
        // 10, which equals offset.
        lastItemIndex = firstVisibleItem + visibleItemCount - 1;
    }

    /**
     * Starts a fresh search from the first page. A blank order number filters by reminder date
     * from today, and a non-blank one filters by that number alone. totalRows is left as is until
     * the next response replaces it.
     */
    public void onQueryClick(View v) {
        try {
            listItems = new ArrayList<Map<String, Object>>();
            offset = 0;
            queryParam = new JSONObject();
            if(StringHelper.IsNullOrEmpty(txtOrderNo.getText().toString())){
                long longDate = DatetimeHelper.AddDateDays(DatetimeHelper.GetDate(), days).getTime();
                queryParam.put("remind_date_ge", "$Date{" + longDate + "}");
            }else{
                queryParam.put("order_no", txtOrderNo.getText().toString());
            }
            queryParam.put("offset", offset);
            queryParam.put("rows", rows);
            loadData(queryParam);
        } catch (JSONException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

    }

    public void onSuperModeClick(View v) {
        // Request code 1 is the one onActivityResult checks for.
        Intent it = new Intent(this, OrderTimeSuperQueryActivity.class);
        this.startActivityForResult(it, 1);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Result code 1 carries the advanced-query filters as a serializable map under "param".
        // The map becomes the whole new query; only offset is set here, and the list restarts from
        // the first page.
        if (requestCode == 1 && resultCode == 1) { // 超级查询返回
            Map<String, Object> map = (Map<String, Object>) intent
                    .getSerializableExtra("param");
            queryParam = Util.toJson(map);
            listItems = new ArrayList<Map<String, Object>>();
            offset = 0;
            try {
                queryParam.put("offset", offset);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            loadData(queryParam);

        }
    }
}
