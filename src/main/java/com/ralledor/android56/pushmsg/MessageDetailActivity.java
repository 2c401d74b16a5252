/*
 * Shows one pushed message: its title, sender, time, and an HTML body in a WebView. onCreate reads
 * msg_id and need_audit from the intent, and LoadData calls BasicDao.serviceInvoke on a background
 * executor. The result comes back as a Message to the handler on the main looper. The handler
 * closes the progress dialog and then either shows the error text as a toast or fills the views.
 * BasicDao is given the same handler, and the handler also accepts the login, network and HTTP
 * failure codes as toasts.
 */
package com.ralledor.android56.pushmsg;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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
import com.ralledor.android56.dao.BasicDao;
import com.ralledor.android56.util.DatetimeHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageDetailActivity extends BaseActivity {
    private TextView tvMsgTitle;
    private TextView tvMsgFrom;
    private TextView tvMsgTime;
    private WebView wvMsgContent;

    private ProgressDialog progressDialog;
    private BasicDao dataDao;
    private JSONObject param;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.lb_activity_message_detail);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.lb_titlebar_common);

        TextView tv = (TextView) findViewById(R.id.tv_common_title);
        tv.setText("我的消息");
        ImageView imageButton = (ImageView) findViewById(R.id.iv_common_return);
        imageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });

        tvMsgTitle = (TextView) findViewById(R.id.tv_message_title);
        tvMsgFrom = (TextView) findViewById(R.id.tv_message_from);
        tvMsgTime = (TextView) findViewById(R.id.tv_message_time);
        wvMsgContent = (WebView) findViewById(R.id.wv_message_content);
        wvMsgContent.setWebViewClient(new WebViewClient());
        WebSettings webSettings = wvMsgContent.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);

        // The DAO gets this activity's handler, so any messages it posts reach the same switch as
        // LoadData's result.
        dataDao = new BasicDao(this, handler);
        try {
            String msgId = getIntent().getStringExtra("msg_id");
            // The extra is negated. A sender's false becomes true, and a missing extra, which
            // defaults to true, becomes false.
            Boolean needAudit = !getIntent().getBooleanExtra("need_audit", true);
            param = new JSONObject();
            param.put("msg_id", msgId);

            LoadData(param, needAudit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private Map<String, Object> getData() {
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject json = new JSONObject();
            json.put("from_org_name", "上海浦东外高桥站");
            json.put("title", "在新媒体发展的潮流下，理论学习也将通过新平台走向大众");
            json.put("content",
                    "在新媒体发展的潮流下，理论学习也将通过新平台走向大众。在国家互联网信息办公室的支持下，由中央党校中国干部学习网研发的“学习中国”APP近期悄然上线，该软件的主打内容则是习近平系列讲话和相关著作。");
            json.put("read_flag", "0");
            json.put("created", DatetimeHelper.DateOfString("2015-04-01 22:36:20").getTime());
            jsonArray.put(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, Object> rtnMap = new HashMap<String, Object>();
        rtnMap.put("totalRecords", "1");
        rtnMap.put("list", jsonArray);
        return rtnMap;
    }

    /**
     * The dialog is shown before the task is queued, and any message the handler receives
     * dismisses it. The catch covers only errors while showing the dialog or queuing the task.
     */
    private void LoadData(final JSONObject param, final Boolean needAudit) {
        try {
            progressDialog = ProgressDialog.show(MessageDetailActivity.this, "", "正在加载消息详情...", true);
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.submit(new Runnable() {
                public void run() {
                    Map<String, Object> resultMap = dataDao.serviceInvoke("api.MessageService", "findPushMsgLog", param, needAudit, "加载消息详情失败!请稍后重试或联系技术支持！");
                    Message msg = new Message();
                    // The presence of an "error_msg" key alone decides failure, and its value
                    // becomes the toast text.
                    if (resultMap.containsKey("error_msg")) {
                        msg.what = MsgTypes.COMMIT_FAILED;
                        msg.obj = resultMap.get("error_msg");
                    }
                    else {
                        msg.what = MsgTypes.COMMIT_SUCCESS;
                        msg.obj = resultMap;
                    }
                    // The view update is sent to the main-looper handler, because views must not
                    // be changed from this background thread.
                    handler.sendMessage(msg);
                }
            });
        } catch (Exception e) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Toast.makeText(MessageDetailActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread no matter which thread
     * sends.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // The dialog is dismissed before the switch, so failure codes also clear it.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            switch (msg.what) {
                case MsgTypes.NOT_LOGIN_SERVER:
                case MsgTypes.NOT_NETWORK_ENABLE:
                case MsgTypes.HTTP_INVOKE_FAIL:
                case MsgTypes.COMMIT_FAILED:
                    Toast.makeText(MessageDetailActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
                    break;
                case MsgTypes.COMMIT_SUCCESS:
                    // A success result must contain the keys content, title, from_org_name and
                    // created. A missing key throws when toString is called on it.
                    Map<String, Object> rstMap = (Map<String, Object>) msg.obj;

                    StringBuilder sb = createHtmlHead("#ffffff");
                    String body = rstMap.get("content").toString();
                    // Plain text is wrapped so that the p style from createHtmlHead applies.
                    // "Hello" becomes "<p>Hello</p>", while a body that already has a p tag is
                    // left alone.
                    if(!body.contains("<p>") && !body.contains("<P>")){
                        body = "<p>" + body + "</p>";
                    }
                    sb.append(body);
                    // These two lines close the tags left open by createHtmlHead.
                    sb.append("</body>");
                    sb.append("</html>");

                    tvMsgTitle.setText(rstMap.get("title").toString());
                    tvMsgFrom.setText(rstMap.get("from_org_name").toString());
                    tvMsgTime.setText(DatetimeHelper.FormatDatetime(rstMap.get("created").toString()));
                    // With a null base URL, relative links in the body have nothing to resolve
                    // against. The text is decoded as UTF-8, to match the meta tag.
                    wvMsgContent.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);
                    break;
            }
        }
    };

    /**
     * Opens an HTML document up to and including the body tag with the given background color.
     * Callers must append the content and then close body and html themselves. The style indents
     * paragraphs by 2em and makes span elements into indented blocks.
     */
    public static StringBuilder createHtmlHead(String bgcolor) {
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html>");
        sb.append("<html>");
        sb.append("<head>");
        sb.append("<meta charset=\"UTF-8\">");
        sb.append("<title>Insert title here</title>");
        sb.append("<style type=\"text/css\">");
        sb.append("p{text-indent:2em;font-size:1.2em;line-height:1.6em;}");
        sb.append("span{text-indent:2em;display:block;}");
        sb.append("</style>");
        sb.append("</head>");
        sb.append("<body bgcolor=\"" + bgcolor + "\">");
        return sb;
    }
}
