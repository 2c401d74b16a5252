/*
 * Shows pushed messages in one list under five tabs, fetching them from a remote service a page at
 * a time. A tab change resets paging for that tab and calls loadData, which queries on a worker
 * thread and posts the result to the main-thread handler. The handler appends the page to the
 * tab's list in datas, advances offset and rebuilds the adapter. Scrolling until the footer is the
 * last visible row requests the next page with the same filter. offset, totalRows, currTabId and
 * isUpPullLoad are shared by the tab listener, the scroll callbacks and the handler, which all run
 * on the main thread; only the DAO call runs on the worker.
 */
package com.ralledor.android56.ems;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.ralledor.android56.MsgTypes;
import com.ralledor.android56.dao.OrderDao;
import com.ralledor.android56.pushmsg.MessageListAdapter;
import com.ralledor.android56.util.DatetimeHelper;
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

public class MainTabMessage extends Fragment implements AbsListView.OnScrollListener {
    private ListView listView;
    private TextView findNothing;
    private View mainLayout;
    private View footerMoreView;
    private ProgressDialog progressDialog;
    /**
     * True while a scroll-triggered next-page load is in flight. It makes the footer, rather than
     * the progress dialog, the busy indicator, and it blocks a second scroll load until the
     * handler clears it.
     */
    private boolean isUpPullLoad;
    /**
     * Page size, sent as the rows parameter of every query.
     */
    private int rows = 5;
    /**
     * Number of rows loaded so far for the current tab. It is sent as the next query's offset and
     * is also the list position of the footer row.
     */
    private int offset = 0;
    /**
     * Total taken from totalRecords in the last successful response. Once offset reaches it,
     * scrolling shows an end-of-list toast instead of loading.
     */
    private int totalRows = 0;
    private int pageRows = 0;
    /**
     * List position of the last visible row, updated by onScroll. Data rows occupy positions 0 to
     * offset-1, so the footer sits at position offset.
     */
    private int lastItemIndex = 0;
    /**
     * Incremented by each loadData call. The worker copies the new value into arg1, so the handler
     * can tell the latest request from older ones.
     */
    private int loads = 0;
    OrderDao dataDao;
    /**
     * Stays false while onCreateView sets up the tabs, so the temporary switch to the second tab
     * starts no load.
     */
    private boolean needTriggerTabChangeEvent;
    private String currTabId;
    /**
     * Loaded rows keyed by tab id. Each tab change replaces that tab's entry with an empty list,
     * so returning to a tab reloads it from offset 0.
     */
    Map<String, List<Map<String, Object>>> datas;

    /**
     * 主界面消息功能标签页切换侦听器
     */
    private TabHost.OnTabChangeListener onTabChangedListener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
            if (needTriggerTabChangeEvent) {
                currTabId = tabId;

                try {
                    // Starts the tab from scratch: offset returns to 0 and the tab's list is
                    // emptied before the query, so the handler appends the first page to an empty
                    // list.
                    offset = 0;
                    datas.put(currTabId, new ArrayList<Map<String, Object>>());

                    // 构建查询条件
                    JSONObject param = new JSONObject();

                    param.put("type", tabId);

                    // Each tab maps to a msg_type and from_type pair. Any id not matched here,
                    // which among the tabs added in onCreateView is only p2p, falls to the last
                    // branch with from_type 4.
                    if (tabId.equals("all")) {
                        param.put("msg_type", "0");
                        // 消息来源：0 全部, 2 总部, 3 站点, 4 点对点
                        param.put("from_type", "0");
                    } else if (tabId.equals("urge")) {
                        param.put("msg_type", "3"); // 消息类型：0 正常, 3 催单
                        param.put("from_type", "0");
                    } else if (tabId.equals("head")) {
                        param.put("msg_type", "0");
                        param.put("from_type", "2");
                    } else if (tabId.equals("site")) {
                        param.put("msg_type", "0");
                        param.put("from_type", "3");
                    } else {
                        param.put("msg_type", "0");
                        param.put("from_type", "4");
                    }

                    param.put("offset", offset);
                    param.put("rows", rows);

                    // 加载数据
                    loadData(param);
                } catch (JSONException e) {
                    // A JSON error here happens before loadData, so no request is sent and no
                    // dialog is open to dismiss.
                    Toast.makeText(getActivity(), e.getMessage(),
                            Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        }
    };

    /** 加载数据消息处理 */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // Nothing to show once the screen is gone, and a page of a load that a newer one
            // replaced (another tab) is dropped.
            if (getActivity() == null || (msg.what == MsgTypes.COMMIT_SUCCESS && msg.arg1 != loads)) {
                return;
            }
            // Clears whichever busy indicator the request showed: the footer for a scroll load,
            // otherwise the dialog that loadData opened.
            if (isUpPullLoad) {
                isUpPullLoad = false;
                footerMoreView.setVisibility(View.GONE);
            } else {
                progressDialog.dismiss();
            }

            if (msg.what == MsgTypes.COMMIT_SUCCESS) { // 请求成功
                // preOffset keeps the position of the first new row. Example: with 5 rows loaded
                // and a page of 3 arriving, offset becomes 8 and the list is scrolled to position
                // 5.
                int preOffset = offset;
                // 按照应答报文协议解析数据
                Map<String, Object> rstMap = ((Map<String, Object>) msg.obj);
                // Read through toString, so a String value such as the mock's "9" parses the same
                // way as an Integer.
                totalRows = Integer.parseInt(rstMap.get("totalRecords")
                        .toString());
                JSONArray jsonArray = (JSONArray) rstMap.get("list");
                pageRows = jsonArray.length();
                offset += pageRows;

                // 获取此分组已加载的数据列表
                List<Map<String, Object>> listItems = datas.get(currTabId);
                // Creates the tab's entry if datas has none; a tab change normally creates it
                // first.
                if (listItems == null) {
                    listItems = new ArrayList<Map<String, Object>>();
                    datas.put(currTabId, listItems);
                }

                try {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        listItems
                                .add(Util.toMap(jsonArray.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    Toast.makeText(getActivity(), e.getMessage(),
                            Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                    // On a malformed row the screen keeps its previous adapter, while rows
                    // appended before the failure stay in the tab's list.
                    return;
                }

                // A new adapter over the whole accumulated list is set for each page. This resets
                // the scroll position, which setSelection below brings back to the first new row.
                MessageListAdapter listAdapter = new MessageListAdapter(
                        getActivity(), listItems);
                listView.setAdapter(listAdapter);

                listView.setSelection(preOffset);
                if (listItems.size() > 0) {
                    findNothing.setVisibility(View.GONE);
                } else {
                    findNothing.setVisibility(View.VISIBLE);
                }
            } else {
                // Failures carry the error_msg value from the DAO result; a null one is replaced
                // with a generic message before the toast.
                if (msg.obj == null) {
                    msg.obj = "获取数据失败！";
                }

                Toast.makeText(getActivity(), msg.obj.toString(),
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mainLayout = inflater.inflate(R.layout.ems_fragment_message, container,
                false);

        listView = (ListView) mainLayout.findViewById(R.id.lv_tab_all_list);
        findNothing = (TextView) mainLayout
                .findViewById(R.id.tv_tab_all_nothing);

        // 设置“加载更多”按钮
        LinearLayout parentView = new LinearLayout(getActivity());
        // The footer is wrapped in a LinearLayout that is added once as the list footer. Later
        // code only toggles the inner view's visibility.
        footerMoreView = inflater.inflate(R.layout.lb_item_load_more, null);
        parentView.addView(footerMoreView);
        listView.addFooterView(parentView);
        // The fragment receives scroll callbacks itself, which drive onScroll and
        // onScrollStateChanged below.
        listView.setOnScrollListener(this);

        // 获取远程数据的DAO
        dataDao = new OrderDao(getActivity(), handler);

        // 初始化Tab组件
        needTriggerTabChangeEvent = false;
        // Paging state is reset here, so recreating the view starts with every tab empty.
        isUpPullLoad = false;
        offset = 0;
        totalRows = 0;
        pageRows = 0;
        datas = new HashMap<String, List<Map<String, Object>>>();

        TabHost tabs = (TabHost) mainLayout.findViewById(R.id.th_message);
        tabs.setup();

        // 准备Tab选项卡布局
        View tabAll = inflater.inflate(R.layout.ems_tab_item, null);
        ((TextView) tabAll.findViewById(R.id.tv_tab_title)).setText("全部");
        View tabUrge = inflater.inflate(R.layout.ems_tab_item, null);
        ((TextView) tabUrge.findViewById(R.id.tv_tab_title)).setText("催单");
        View tabHead = inflater.inflate(R.layout.ems_tab_item, null);
        ((TextView) tabHead.findViewById(R.id.tv_tab_title)).setText("总部");
        View tabSite = inflater.inflate(R.layout.ems_tab_item, null);
        ((TextView) tabSite.findViewById(R.id.tv_tab_title)).setText("站点");
        View tabP2P = inflater.inflate(R.layout.ems_tab_item, null);
        ((TextView) tabP2P.findViewById(R.id.tv_tab_title)).setText("点对点");

        // All five tabs share one content body, so a single ListView shows whichever tab is
        // current, with per-tab rows kept in datas.
        tabs.addTab(tabs.newTabSpec("all").setIndicator(tabAll)
                .setContent(R.id.ll_tab_body_all));
        tabs.addTab(tabs.newTabSpec("urge").setIndicator(tabUrge)
                .setContent(R.id.ll_tab_body_all));
        tabs.addTab(tabs.newTabSpec("head").setIndicator(tabHead)
                .setContent(R.id.ll_tab_body_all));
        tabs.addTab(tabs.newTabSpec("site").setIndicator(tabSite)
                .setContent(R.id.ll_tab_body_all));
        tabs.addTab(tabs.newTabSpec("p2p").setIndicator(tabP2P)
                .setContent(R.id.ll_tab_body_all));
        tabs.setOnTabChangedListener(onTabChangedListener);

        // 先切到其它标签再切回第一个，以触发第一个标签的数据加载
        tabs.setCurrentTab(1);
        // The switch to tab 1 happened while the flag was false, so it loaded nothing. Switching
        // back to tab 0 after enabling the flag is a real change, because selecting the tab that
        // is already current fires no change event.
        needTriggerTabChangeEvent = true;
        tabs.setCurrentTab(0);

        // 将当前选项卡的ID设置为初始变量
        currTabId = "all";
        return mainLayout;
    }

    /**
     * Sends param to the remote message service off the main thread and reports back through
     * handler. Callers set isUpPullLoad before calling, because it decides here whether the modal
     * dialog is shown.
     */
    private void loadData(final JSONObject param) {
        try {
            if (!isUpPullLoad) {
                progressDialog = ProgressDialog.show(getActivity(), "", "正在加载消息...", true);
            }

            // The id is captured in a final local before the task runs, so later calls cannot
            // change it. Only success messages carry it in arg1.
            final int load = ++loads;
            // 在另一个线程中调用WebService请求数据
            ExecutorService executorService = Executors
                    .newSingleThreadExecutor();
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    // 调用WebService查询推送消息记录
                    Map<String, Object> resultMap = dataDao
                            .serviceInvoke("api.MessageService",
                                    "queryForPushMsgLogs", param,
                                    "加载消息列表失败!请稍后重试或联系技术支持！");
                    Message msg = new Message();

                    // The DAO result counts as a failure whenever it contains error_msg. Otherwise
                    // the whole map, holding totalRecords and list, goes to the handler.
                    if (resultMap.containsKey("error_msg")) {
                        msg.what = MsgTypes.COMMIT_FAILED; // 请求失败
                        msg.obj = resultMap.get("error_msg");
                    } else {
                        msg.what = MsgTypes.COMMIT_SUCCESS; // 请求成功
                        msg.arg1 = load;
                        msg.obj = resultMap;
                    }

                    handler.sendMessage(msg);
                }
            });
        } catch (Exception e) {
            // Anything thrown while starting the request, rather than inside the worker, is
            // reported here and clears the busy indicator the same way the handler does.
            if (isUpPullLoad) {
                isUpPullLoad = false;
                footerMoreView.setVisibility(View.GONE);
            } else if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG)
                    .show();
            e.printStackTrace();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads only when scrolling has stopped with the footer as the last visible row and no
        // scroll load is pending. Example: 5 loaded rows put the footer at position 5, so a view
        // showing positions 2 to 5 gives lastItemIndex 5 and triggers a load.
        if (lastItemIndex == offset
                && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && !isUpPullLoad) {
            // When all rows counted by totalRecords are loaded, only a toast appears.
            if (offset == totalRows) {
                Toast.makeText(getActivity(), "已经是最后一页了！",
                        Toast.LENGTH_LONG).show();
            } else {
                footerMoreView.setVisibility(View.VISIBLE);

                try {
                    // 构建查询条件
                    JSONObject param = new JSONObject();

                    // Uses the same filter as onTabChanged, but offset continues from the rows
                    // already loaded instead of restarting at 0.
                    param.put("type", currTabId);

                    if (currTabId.equals("all")) {
                        param.put("msg_type", "0");
                        // 消息来源：0 全部, 2 总部, 3 站点, 4 点对点
                        param.put("from_type", "0");
                    } else if (currTabId.equals("urge")) {
                        param.put("msg_type", "3"); // 消息类型：0 正常, 3 催单
                        param.put("from_type", "0");
                    } else if (currTabId.equals("head")) {
                        param.put("msg_type", "0");
                        param.put("from_type", "2");
                    } else if (currTabId.equals("site")) {
                        param.put("msg_type", "0");
                        param.put("from_type", "3");
                    } else {
                        param.put("msg_type", "0");
                        param.put("from_type", "4");
                    }

                    param.put("offset", offset);
                    // isUpPullLoad must be set before loadData, so no dialog opens and further
                    // idle scrolls are ignored until the handler clears it.
                    param.put("rows", rows);

                    // 完成即时加载状态设置
                    isUpPullLoad = true;
                    // 调用数据加载
                    loadData(param);
                } catch (JSONException e) {
                    Toast.makeText(getActivity(), e.getMessage(),
                            Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs on every scroll. The value counts list positions including the footer, not only data
     * rows.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // 计算最后可见条目的索引
        lastItemIndex = firstVisibleItem + visibleItemCount - 1;
    }

    /**
     * 生成用于测试的模拟消息数据
     * 
     * @return 包含总条数和消息列表的键值对
     */
    @SuppressWarnings("unused")
    private Map<String, Object> getData() {
        // Builds a response shaped like the service's, with a list chosen by currTabId and offset
        // plus totalRecords. For all, offset 0 yields ids 1 to 5 and offset above 0 yields 6 to 9;
        // urge yields 1 to 4, head 5 and 6, site 7 to 9, and any other tab nothing.
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject json = new JSONObject();

            if (("all".equals(currTabId) && offset == 0) || "urge".equals(currTabId)) {
                json.put("id", "1");
                json.put("title", "1.全国首款习近平重要讲话APP上线");
                json.put("from_org_name", "网易新闻");
                json.put("created",
                        DatetimeHelper.DateOfString("2015-04-01 22:36:20")
                                .getTime());
                json.put("content",
                        "在新媒体发展的潮流下，理论学习也将通过新平台走向大众。在国家互联网信息办公室的支持下，由中央党校中国干部学习网研发的“学习中国”APP近期悄然上线，该软件的主打内容则是习近平系列讲话和相关著作。");
                // 阅读标记,0—未读,1—已读
                json.put("read_flag", "0");

                jsonArray.put(json);

                // json is reassigned for each message, so each array entry is a distinct object.
                json = new JSONObject();
                json.put("id", "2");
                json.put("title", "2.缅甸就缅军机炸弹致中国边民伤亡事件正式道歉");
                json.put("from_org_name", "新浪新闻");
                json.put("created",
                        DatetimeHelper.DateOfString("2015-03-31 10:36:20")
                                .getTime());
                json.put("content",
                        "王毅表示，3月13日缅甸军机炸弹造成中国边民伤亡。中方多次向缅方表明了我们的严正立场。通过联合实地调查和多轮会谈，目前事件的经纬和责任已认定清楚。希望缅方认真对待，妥善处理，以维护中缅边境稳定和中缅关系大局。");
                // 阅读标记,0—未读,1—已读
                json.put("read_flag", "1");

                jsonArray.put(json);

                json = new JSONObject();
                json.put("id", "3");
                json.put("title", "3.深圳中院副院长被查 系已落马政法委原书记亲家");
                json.put("from_org_name", "今日头条");
                json.put("created",
                        DatetimeHelper.DateOfString("2015-03-30 13:18:20")
                                .getTime());
                json.put("content",
                        "官网内容显示，黄常青为深圳中院党组成员、副院长、审判委员会专职委员，主要工作是协助院长分管民事审判庭、商事审判庭、房地产审判庭、劳动争议审判庭、办公室、市法官培训中心。");
                // 阅读标记,0—未读,1—已读
                json.put("read_flag", "1");

                jsonArray.put(json);

                json = new JSONObject();
                json.put("id", "4");
                json.put("title", "4.德翼坠机第二个黑匣子被找到");
                json.put("from_org_name", "中华网");
                json.put("created",
                        DatetimeHelper.DateOfString("2015-03-29 15:45:20")
                                .getTime());
                json.put("content",
                        "德国之翼坠毁客机的第二个黑匣子，即飞行数据记录仪被搜寻人员找到。调查人员希望能通过这一黑匣子找到更多线索，分析空难的原因。");
                // 阅读标记,0—未读,1—已读
                json.put("read_flag", "0");

                jsonArray.put(json);
            }

            if (("all".equals(currTabId) || "head".equals(currTabId))) {
                // 全部分组按偏移量分成两页显示
                if (("all".equals(currTabId) && offset == 0)
                        || "head".equals(currTabId)) {
                    json = new JSONObject();
                    json.put("id", "5");
                    json.put("title", "5.日媒称越共总书记访华将磋商南海问题");
                    json.put("from_org_name", "这是一个超长的新闻来源地，还不够长？");
                    json.put("created",
                            DatetimeHelper.DateOfString("2015-04-02 21:06:20")
                                    .getTime());
                    json.put("content",
                            "报道称，今年正值越南战争结束40周年，也是美越邦交正常化20周年，阮富仲计划实现越共总书记的首次访美。");
                    // 阅读标记,0—未读,1—已读
                    json.put("read_flag", "0");

                    jsonArray.put(json);
                }

                if (("all".equals(currTabId) && offset > 0)
                        || "head".equals(currTabId)) {
                    json = new JSONObject();
                    json.put("id", "6");
                    json.put("title", "6.天津检察机关依法对周永康案提起公诉");
                    json.put("from_org_name", "网易新闻");
                    json.put("created",
                            DatetimeHelper.DateOfString("2015-03-28 14:36:20")
                                    .getTime());
                    json.put("content",
                            "中共中央政治局原常委、中央政法委原书记周永康涉嫌受贿、滥用职权、故意泄露国家秘密一案，由最高人民检察院侦查终结，经依法指定管辖，移送天津市人民检察院第一分院审查起诉。4月3日，天津市人民检察院第一分院向天津市第一中级人民法院提起公诉。");
                    // 阅读标记,0—未读,1—已读
                    json.put("read_flag", "1");

                    jsonArray.put(json);
                }
            }

            if (("all".equals(currTabId) && offset > 0)
                    || "site".equals(currTabId)) {
                json = new JSONObject();
                json.put("id", "7");
                json.put("title", "7.阿里健康试水医疗检验O2O");
                json.put("from_org_name", "国际新闻在线");
                json.put("created",
                        DatetimeHelper.DateOfString("2015-04-01 21:33:20")
                                .getTime());
                json.put("content",
                        "4月1日，阿里健康在杭州宣布，与浙江迪安诊断技术股份有限公司达成战略合作框架协议，在建立长期战略合作关系的基础上，共同探索“独立检验机构互联网运作模式”。");
                // 阅读标记,0—未读,1—已读
                json.put("read_flag", "1");

                jsonArray.put(json);

                json = new JSONObject();
                json.put("id", "8");
                json.put("title", "8.高拉特为妻子庆生大秀恩爱");
                json.put("from_org_name", "凤凰中文网");
                json.put("created",
                        DatetimeHelper.DateOfString("2015-03-27 17:22:20")
                                .getTime());
                json.put("content",
                        "恒大外援高拉特早在18岁就成家，他和妻子黛安的感情非常和睦。戴安生日当天，高拉特在自己的社交网络上发布了和戴安的合影并祝她生日快乐。");
                // 阅读标记,0—未读,1—已读
                json.put("read_flag", "0");

                jsonArray.put(json);

                json = new JSONObject();
                json.put("id", "9");
                json.put("title", "9.陈露透视装露玉背助阵冠军之夜");
                json.put("from_org_name", "腾讯新闻");
                json.put("created",
                        DatetimeHelper.DateOfString("2015-03-29 16:56:20")
                                .getTime());
                json.put("content",
                        "2009年6月26日，对于一个时代来说，这是无比悲伤的一天。成群结队的美国民众在加州大学罗纳德里根医疗中心的门口悼念一代天王迈克尔-杰克逊，这位流行乐历史上的图标人物因心脏病发突然辞世，普天同悲。");
                // 阅读标记,0—未读,1—已读
                json.put("read_flag", "1");

                jsonArray.put(json);
            }
        } catch (JSONException e) {
            // A JSON error leaves the array with the entries added so far.
            e.printStackTrace();
        }

        // all reports 9, so its paging stops after two pages as offset goes 0, 5, then 9. Other
        // tabs report their own page length, which a single load reaches at once.
        Map<String, Object> rtnMap = new HashMap<String, Object>();
        // 只有全部分组使用固定的总条数
        rtnMap.put("totalRecords", "all".equals(currTabId) ? "9" : Integer
                .toString(jsonArray.length()));
        rtnMap.put("list", jsonArray);
        return rtnMap;
    }
}
