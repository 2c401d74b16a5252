/*
 * Shows one problem-item record with its replies as a chat, and lets the user add replies.
 * onCreate reads the row map and id that QuestionActivity put in the Intent and fills the header
 * fields. loadInfomationFromServer then fetches every record whose o.parent_id is that id and
 * appends each one as a bubble. sendMessage saves the typed text through saveReply under the same
 * parent id and appends a bubble for it. The four toolbar icons only show a toast naming their
 * action.
 */
package com.ralledor.android56.ems;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralledor.android56.dao.BasicDao;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 问题件通话界面
 *
 */
public class QuestionChatActivity extends Activity {

    private EditText editText;
    private LinearLayout chatView;
    private String message;// 输入框中的内容
    private View right_staff_view; // 员工发送信息
    private View left_customer_view; // 客服发送信息

    int type = 1;
    /**
     * These point at the parts of the most recently inflated bubble; each new bubble reassigns
     * them.
     */
    private TextView handleTime;
    private TextView tv_staff;
    private TextView tv_customer;

    private JSONArray jsonArray;

    private BasicDao basicDao;
    /**
     * The question's id from the Intent, used as the parent id both when loading replies and when
     * saving new ones.
     */
    private String the_ID;
    private SimpleDateFormat dateFormat;
    private ScrollView scrollView;

    private ImageView voiceMessage;
    private ImageView callPhone;
    private ImageView takePhoto;
    private ImageView openPicLibrary;

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_question_chat);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.lb_titlebar_common);

        TextView title = (TextView) this.findViewById(R.id.tv_common_title);
        title.setText("问题件详情");

        ImageView back = (ImageView) this.findViewById(R.id.iv_common_return);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }); // 返回按钮

        editText = (EditText) findViewById(R.id.editMessage);
        chatView = (LinearLayout) findViewById(R.id.linearLayoutChatContent);

        voiceMessage = (ImageView) findViewById(R.id.voice_message);
        // All four icons share clickListener, which tells them apart by view id.
        voiceMessage.setOnClickListener(clickListener);
        callPhone = (ImageView) findViewById(R.id.phone);
        callPhone.setOnClickListener(clickListener);
        takePhoto = (ImageView) findViewById(R.id.camera);
        takePhoto.setOnClickListener(clickListener);
        openPicLibrary = (ImageView) findViewById(R.id.photo_library);
        openPicLibrary.setOnClickListener(clickListener);

        scrollView = (ScrollView) findViewById(R.id.scrollView1);
        scrollView.fullScroll(ScrollView.FOCUS_DOWN);

        handler = new Handler();

        this.basicDao = new BasicDao(this, null);
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Intent intent = this.getIntent();
        Bundle bundle = intent.getBundleExtra("bundle");
        // Requires the extras that QuestionActivity sets: a "bundle" extra holding the row map
        // under "map", and the "id" string. Started without them, this throws
        // NullPointerException. The cast is unchecked.
        Map<String, Object> map = (Map<String, Object>) bundle.getSerializable("map");
        TextView questionType = (TextView) this.findViewById(R.id.questionType);
        TextView goodsOrder = (TextView) this.findViewById(R.id.goodsOrder);
        TextView receiveBranch = (TextView) this.findViewById(R.id.receiveBranch);
        TextView registDate = (TextView) this.findViewById(R.id.registDate);

        // The header comes from the row already loaded in the list, with no new query. The date
        // below has the same Date-or-Number requirement as in QuestionActivity.
        questionType.setText(map.get("questionType").toString());
        goodsOrder.setText(map.get("goodsOrder").toString());
        receiveBranch.setText(map.get("receiveBranch").toString());
        registDate.setText(dateFormat.format(map.get("handleDate")));

        the_ID = intent.getStringExtra("id");

        // The reply query runs synchronously on the main thread before onCreate returns.
        this.loadInfomationFromServer(the_ID);
    }

    private void loadInfomationFromServer(String id) {
        JSONObject queryCondition = new JSONObject();
        try {
            // Only o.parent_id is set, so every record under this question comes back, with no
            // organization or status filter.
            queryCondition.put("o.parent_id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        jsonArray = (JSONArray) basicDao.serviceInvoke("ems.ExceptionInfoService", "queryExceptions", queryCondition,
                "加载数据失败!请稍后重试或联系技术支持！").get("list");

        // A null list leaves the chat empty.
        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String myAnswer = jsonObject.get("description").toString();

                // Every reply is drawn with the staff bubble layout, whichever side wrote it.
                right_staff_view = getLayoutInflater().inflate(R.layout.staff_send_message, null);// 加载布局中的问题件
                tv_staff = (TextView) right_staff_view.findViewById(R.id.tv_staff);
                handleTime = (TextView) right_staff_view.findViewById(R.id.handleDate);

                tv_staff.setText(myAnswer);
                // A record without description or handle_date throws JSONException before addView,
                // so that record is skipped and the rest still load.
                handleTime.setText(dateFormat.format(jsonObject.get("handle_date")));

                tv_staff.setVisibility(View.VISIBLE);
                chatView.addView(right_staff_view);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // 发送消息
    public void sendMessage(View view) {
        // The bubble below is built before the save, so it can be added as soon as saveReply
        // answers without an error.
        message = editText.getText().toString();
        // Empty input only shows a toast. The field is cleared in both branches, but not when
        // the reply could not be saved.
        if (!(message.equals("")) && message != "") {
            right_staff_view = getLayoutInflater().inflate(R.layout.staff_send_message, null);// 加载布局中的问题件
            tv_staff = (TextView) right_staff_view.findViewById(R.id.tv_staff);
            handleTime = (TextView) right_staff_view.findViewById(R.id.handleDate);

            tv_staff.setText(message);
            // The time shown is the device clock at sending, formatted like the loaded replies,
            // not a time from the server.
            handleTime.setText(dateFormat.format(new Date(System.currentTimeMillis())));

            tv_staff.setVisibility(View.VISIBLE);

            JSONObject queryCondition = new JSONObject();
            try {
                // These keys have no "o." prefix, unlike the query conditions used for loading.
                queryCondition.put("parent_id", the_ID);
                queryCondition.put("description", message);
                // Saved with parent_id equal to the_ID so the next loadInfomationFromServer
                // returns it. The bubble is added once it is saved; else the text stays for a retry.
                Map<String, Object> saved = this.basicDao.serviceInvoke("ems.ExceptionInfoService", "saveReply", queryCondition, "加载数据失败!请稍后重试或联系技术支持！");
                // Only the presence of an error_msg key is checked; any map without it counts as
                // saved, and the error text becomes the toast.
                if (saved.containsKey("error_msg")) {
                    Toast.makeText(this, String.valueOf(saved.get("error_msg")), Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            chatView.addView(right_staff_view);
        } else {
            Toast.makeText(this, "请编辑内容再发送", Toast.LENGTH_SHORT).show();
        }
        editText.setText("");
        // Posted rather than run at once, so the scroll happens after this call returns, when the
        // new bubble can count toward the ScrollView's content height. The early return above
        // skips this scroll.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        }, 1);
    }

    // 监听事件
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Each case only shows a toast with the action's name; nothing records audio, dials,
            // or opens the camera or gallery.
            switch (view.getId()) {
            case R.id.voice_message:
                Toast.makeText(QuestionChatActivity.this, "录音", Toast.LENGTH_SHORT).show();
                break;
            case R.id.phone:
                Toast.makeText(QuestionChatActivity.this, "拨打电话", Toast.LENGTH_SHORT).show();
                break;
            case R.id.camera:
                Toast.makeText(QuestionChatActivity.this, "打开相机", Toast.LENGTH_SHORT).show();
                break;
            case R.id.photo_library:
                Toast.makeText(QuestionChatActivity.this, "打开图库", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
            }
        }
    };
}
