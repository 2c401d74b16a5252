/*
 * Lists problem-item records for the current user's organization in two tabs, and opens
 * QuestionChatActivity for a tapped row. One tab filters by handling organization and the other by
 * receiving organization. Each tab change runs changeListener, which calls getRegistedException or
 * getReceiveException. These query queryExceptions through BasicDao, turn each returned record
 * into a map of display keys, store that list in the data field and return it to showList, which
 * binds it through ListViewAdapter. The item click handler reads the same data field by position,
 * so rows and click targets match as long as the last load is what the list shows.
 */
package com.ralledor.android56.ems;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ralledor.android56.AtomicEntity;
import com.ralledor.android56.BaseActivity;
import com.ralledor.android56.MyContext;
import com.ralledor.android56.dao.BasicDao;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 问题件界面
 *
 */
public class QuestionActivity extends BaseActivity {

    private ListView listView;

    private AtomicEntity branch;

    /**
     * Rebuilt by each load method and shared by both, so only the latest query condition and
     * response array are kept.
     */
    private JSONObject queryCondition;
    private JSONArray jsonArray;
    private BasicDao basicDao;
    private Map<String, Object> map;
    /**
     * Rows of the list currently loaded; each load replaces it rather than clearing it, and the
     * item click handler indexes it by position.
     */
    private List<Map<String, Object>> data;
    private SimpleDateFormat dateFormat;
    private ProgressDialog progressDialog;
    private Handler handler;
    /**
     * Stays true until the first "registed" load finishes, and while true, tab changes show no
     * progress dialog. Only the "registed" branch sets it false, so the startup "receive" load
     * also runs without a dialog.
     */
    private boolean isFirst;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_question);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.lb_titlebar_common);

        isFirst = true; // 初始化布尔变量

        branch = MyContext.obj().getOrg(); // 获取当前人员的所属机构

        handler = new Handler();

        listView = (ListView) findViewById(R.id.lv_tab_common_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(QuestionActivity.this, QuestionChatActivity.class); // 创建一个Intent
                // data holds the list bound to the adapter, so position picks the row that was
                // tapped.
                Map<String, Object> map = data.get(position);
                // The id is sent both as its own string extra and inside the map.
                // QuestionChatActivity uses the string to load replies and the map for its header
                // fields. A null id here throws NullPointerException.
                intent.putExtra("id", map.get("id").toString());
                Bundle bundle = new Bundle();
                // HashMap is Serializable, so the whole row travels in a Bundle stored under
                // "bundle".
                bundle.putSerializable("map", (Serializable) map);
                intent.putExtra("bundle", bundle);
                startActivity(intent); // 跳转到相应的界面
            }
        });

        // Shared with the adapter. handle_date values must be a Date or a Number, a Number being
        // read as epoch milliseconds, because SimpleDateFormat.format throws
        // IllegalArgumentException for any other object.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.basicDao = new BasicDao(this, null);

        TextView title = (TextView) this.findViewById(R.id.tv_common_title);
        title.setText("问题件咨询");

        ImageView back = (ImageView) this.findViewById(R.id.iv_common_return);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TabHost tabHost = (TabHost) findViewById(R.id.tab_host);
        // setup is needed before adding tabs because this TabHost is found by id rather than
        // hosted by a TabActivity.
        tabHost.setup();

        View customerView = getLayoutInflater().inflate(R.layout.the_tabs, null);
        TextView registed = (TextView) customerView.findViewById(R.id.tv_message_tab_title);
        registed.setText("登记的问题件");
        // Both tabs use the same ll_tab_common container, so switching tabs only swaps the adapter
        // on the one list view.
        tabHost.addTab(tabHost.newTabSpec("registed").setIndicator(customerView).setContent(R.id.ll_tab_common));

        View staffView = getLayoutInflater().inflate(R.layout.the_tabs, null);
        TextView staff = (TextView) staffView.findViewById(R.id.tv_message_tab_title);
        staff.setText("收到的问题件");
        tabHost.addTab(tabHost.newTabSpec("receive").setIndicator(staffView).setContent(R.id.ll_tab_common));

        tabHost.setOnTabChangedListener(this.changeListener);
        // Adding the first tab already made tab 0 current, before the listener was set, so
        // selecting 0 directly would not fire a change. Switching to 1 and back to 0 fires
        // onTabChanged twice: "receive" loads first, then "registed" loads and stays displayed.
        // Both run with isFirst still true, so neither shows a dialog.
        tabHost.setCurrentTab(1);
        tabHost.setCurrentTab(0);
    }

    TabHost.OnTabChangeListener changeListener = new TabHost.OnTabChangeListener() {

        /**
         * 事件: onTabChanged
         * @param: tabId:选中的标签的id
         */
        @Override
        public void onTabChanged(String tabId) {
            if (!isFirst) {
                // Skipped during the two startup changes; after those, every tab switch shows this
                // dialog.
                progressDialog = ProgressDialog.show(QuestionActivity.this, "", "正在加载数据...", true);
            }
            if (tabId.equals("registed")) {
                // The dialog is closed by this runnable 1000 ms later, not by the end of the load,
                // which runs inside this callback before it returns.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }, 1000);

                // Loads synchronously on the main thread, then hands the new list to a fresh
                // adapter.
                showList(getRegistedException());

                isFirst = false;
            } else if (tabId.equals("receive")) {
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }, 1000);

                showList(getReceiveException());
            }
        }
    };

    // 获取登记的问题件
    public List<Map<String, Object>> getRegistedException() {
        // Replacing data before the query keeps the click handler indexing the same list that
        // showList is about to bind.
        data = new ArrayList<Map<String, Object>>();

        queryCondition = new JSONObject();
        try {
            queryCondition.put("o.handle_org_id", branch.getId());
            // The text "null" goes under o.parent_id; QuestionChatActivity puts a question's id
            // under the same key to fetch that question's replies.
            queryCondition.put("o.parent_id", "null");
            // Only the "list" entry of the returned map is used, cast to JSONArray.
            jsonArray = (JSONArray) basicDao.serviceInvoke("ems.ExceptionInfoService", "queryExceptions",
                    queryCondition, "加载数据失败!请稍后重试或联系技术支持！").get("list");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The null check in the loop condition turns a missing list into an empty result instead
        // of an exception.
        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
            map = new HashMap<String, Object>();
            JSONObject registedObject;
            try {
                registedObject = jsonArray.getJSONObject(i);
                // JSONObject.get throws JSONException when a key is absent, so a record missing
                // any of the five keys is dropped by the catch below, while later records still
                // load.
                map.put("questionType", registedObject.get("exp_type_name")); // 问题件类型
                map.put("goodsOrder", registedObject.get("order_no")); // 货单号码
                map.put("receiveBranch", registedObject.get("recv_org_name")); // 收件机构
                map.put("handleDate", registedObject.get("handle_date")); // 处理时间
                map.put("id", registedObject.get("id"));
                data.add(map);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    // 获取收到的问题件
    public List<Map<String, Object>> getReceiveException() {
        data = new ArrayList<Map<String, Object>>();

        queryCondition = new JSONObject();
        try {
            // Same query as getRegistedException, but filtered by receiving organization, with an
            // extra condition of "00" under o.status_ne.
            queryCondition.put("o.recv_org_id", branch.getId());
            queryCondition.put("o.parent_id", "null");
            queryCondition.put("o.status_ne", "00");
            jsonArray = (JSONArray) basicDao.serviceInvoke("ems.ExceptionInfoService", "queryExceptions",
                    queryCondition, "加载数据失败!请稍后重试或联系技术支持！").get("list");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
            map = new HashMap<String, Object>();
            JSONObject receivedObject;
            try {
                receivedObject = jsonArray.getJSONObject(i);
                map.put("questionType", receivedObject.get("exp_type_name")); // 问题件类型
                map.put("goodsOrder", receivedObject.get("order_no")); // 货单号码
                map.put("receiveBranch", receivedObject.get("recv_org_name")); // 收件机构
                map.put("handleDate", receivedObject.get("handle_date")); // 处理时间
                map.put("id", receivedObject.get("id"));
                data.add(map);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * ListView展示数据
     */
    protected void showList(List<Map<String, Object>> list) {
        // A new adapter is created for each load; it holds the list by reference.
        ListViewAdapter adapter = new ListViewAdapter(this, list);
        listView.setAdapter(adapter);
    }

    /**
     * 自定义ListView的适配器
     */
    public class ListViewAdapter extends BaseAdapter {
        private Context context;
        private List<Map<String, Object>> listData;

        public ListViewAdapter(Context context, List<Map<String, Object>> list) {
            this.context = context;
            listData = list;
        }

        @Override
        public int getCount() {
            // Both load methods always return a new, non-null list, so size is safe to call here.
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem returns null and getItemId returns 0; the click handler reads data directly
            // instead of using these.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when ListView offers one, and list_item is inflated only
            // for new rows. Every field is rewritten below, so no text from an earlier row
            // remains.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item, null);
            }
            TextView questionType = (TextView) convertView.findViewById(R.id.question_type);
            TextView goodsOrder = (TextView) convertView.findViewById(R.id.goods_order);
            TextView receivedBranch = (TextView) convertView.findViewById(R.id.receive_branch);
            TextView registedtDate = (TextView) convertView.findViewById(R.id.regist_date);

            // A JSON null arrives from org.json as JSONObject.NULL, so toString shows it as the
            // text "null".
            questionType.setText(listData.get(position).get("questionType").toString()); // 问题件类型
            goodsOrder.setText(listData.get(position).get("goodsOrder").toString()); // 货单号码
            receivedBranch.setText(listData.get(position).get("receiveBranch").toString()); // 收件机构
            // Uses the shared dateFormat, so a handle_date that is not a Date or Number throws
            // here while the row is drawn.
            registedtDate.setText(dateFormat.format(listData.get(position).get("handleDate"))); // 处理时间

            return convertView;
        }

    }

}
