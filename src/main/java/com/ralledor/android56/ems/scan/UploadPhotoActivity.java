/*
 * Shows up to five attachment pictures for the owner number and transaction type held in
 * MyContext. startFind shows a progress dialog and runs ScanBitmap on a new thread. That thread
 * posts the query to the server, stores the returned JSON array in values, and signals MyHandler
 * on the main thread. The handler then runs startDownloadPic, which starts one ReplacePic task per
 * picture. Each task adds its bitmap to the shared bitmaps list and asks the handler to refresh
 * the thumbnails. Tapping a thumbnail selects it, and tapping big_photo opens BigPicActivity with
 * the selected bitmap passed through MyContext.
 */
package com.ralledor.android56.ems.scan;

import android.R.integer;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralledor.android56.BaseActivity;
import com.ralledor.android56.MyContext;
import com.ralledor.android56.base.BigPicActivity;
import com.ralledor.android56.ems.R;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadPhotoActivity extends BaseActivity implements OnClickListener {
	public String TAG = "UploadPhotoActivity";
	ImageView btn_title_left;

	TextView txt_main;
	private ImageView img_1, img_2, img_3, img_4, img_5,big_photo;
	private TextView name, time, size,upload_code;

	private Dialog dg;
	private ArrayList<ImageView> images;

	/**
	 * Message codes that MyHandler dispatches on; the worker thread and the download tasks use
	 * them to hand work to the main thread.
	 */
	private static final int DOWNLOAD_MESSAGE_SUCCESS = 19;
	private static final int END_DG = 21;
	private static final int UPDATE_PIC = 20;
	/**
	 * Written on the ScanBitmap thread before DOWNLOAD_MESSAGE_SUCCESS is sent, and read only on
	 * the main thread after that.
	 */
	private JSONArray values;
	private MyHandler handler;
	/**
	 * Index of the download task whose completion dismisses the dialog: length - 1, so it is -1
	 * when there are no pictures.
	 */
	private static int endUpdate = 0;
	int length = 1;
	/**
	 * Index of the picture shown in big_photo and handed to BigPicActivity; the thumbnail handlers
	 * and updatePic reset it.
	 */
	int bitmap_no = 0;
	/**
	 * Stays null until startDownloadPic finds at least one picture; both click handlers check for
	 * this before indexing.
	 */
	private ArrayList<Bitmap> bitmaps = null;

	private boolean hasReplacede = false;
	private boolean isUpdated=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_uploadphoto);
		initView();
		// Must be created before startFind, because the worker thread posts to handler. Creating
		// it here on the main thread makes handleMessage run on the UI thread.
		handler = new MyHandler();
		startFind();
	}

	public void initView() {
		upload_code=(TextView)findViewById(R.id.upload_code);
		img_1 = (ImageView) findViewById(R.id.has_uploadphoto_1);
		img_2 = (ImageView) findViewById(R.id.has_uploadphoto_2);
		img_3 = (ImageView) findViewById(R.id.has_uploadphoto_3);
		img_4 = (ImageView) findViewById(R.id.has_uploadphoto_4);
		img_5 = (ImageView) findViewById(R.id.has_uploadphoto_5);
		images = new ArrayList<ImageView>();
		images.add(img_1);
		images.add(img_2);
		images.add(img_3);
		images.add(img_4);
		images.add(img_5);
		img_1.setOnClickListener(this);
		img_2.setOnClickListener(this);
		img_3.setOnClickListener(this);
		img_4.setOnClickListener(this);
		img_5.setOnClickListener(this);

		name = (TextView) findViewById(R.id.updated_by_name);
		time = (TextView) findViewById(R.id.updated_time);
		size = (TextView) findViewById(R.id.pic_size);
		big_photo = (ImageView) findViewById(R.id.big_photo);
		big_photo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// When no bitmap is available, BigPicActivity is still started, but no picture is
				// set in MyContext first.
				if (bitmaps != null && bitmap_no < bitmaps.size() && bitmaps.get(bitmap_no) != null) {
					MyContext.setPicture(bitmaps.get(bitmap_no));
				}
				Intent intent = new Intent(UploadPhotoActivity.this,
						BigPicActivity.class);
				startActivity(intent);
			}
		});

		txt_main = (TextView) findViewById(R.id.text_main);
		txt_main.setText("图片查看");
		btn_title_left = (ImageView) findViewById(R.id.btn_title_left);
		btn_title_left.setImageResource(R.drawable.icon_activity_return);
		btn_title_left.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});
	}

	public void startFind() {
		dg = new Dialog(this);
		dg.setTitle("正在刷新图片");
		ProgressBar pBar = new ProgressBar(this);
		dg.setContentView(pBar);
		dg.show();
		// The network request runs off the main thread; results come back only through handler
		// messages.
		new Thread(new ScanBitmap()).start();
	}

	/**
	 * Sends one form field, "data", holding a JSON object with owner_no and trx_type. The result
	 * is used only on HTTP 200 with status "Success". Any exception, another status code, or
	 * another status value sends no message, so END_DG is never sent and the dialog stays shown.
	 */
	public void findBitmapPath(String owner_no, String owner_type) {
		HttpClient httpClient = MyContext.obj().getHttpClient();
		HttpPost httpPost = new HttpPost(MyContext.SERVER_HOST
				+ "/services/base.Attachment/findAttachmentsByNo");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		try {
			JSONObject param = new JSONObject();
			param.put("owner_no", owner_no);
			param.put("trx_type", owner_type);
			nameValuePairs.add(new BasicNameValuePair("data", param.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			HttpResponse response = httpClient.execute(httpPost);
			if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
				String result = EntityUtils.toString(response.getEntity());
				JSONObject json = new JSONObject(result);
				String status = json.getString("status");
				if (status.equals("Success")) {
					values = json.getJSONArray("value");
					// The success message is sent before the loop below, which only logs each
					// entry's fields.
					Message msg = new Message();
					msg.what = DOWNLOAD_MESSAGE_SUCCESS;
					handler.sendMessage(msg);

					for (int i = 0; i < values.length(); i++) {
						JSONObject value = (JSONObject) values.get(i);
						String f_path = value.getString("file_path");
						String last_modified = value.getString("last_modified");
						String updated_by_name = value
								.getString("updated_by_name");
						String updated_by = value.getString("updated_by");

						Log.i(TAG, "<----------------" + i
								+ "---------------->");
						Log.i(TAG, "f_path---------->" + f_path);
						Log.i(TAG, "last_modified---------->" + last_modified);
						Log.i(TAG, "updated_by_name---------->"
								+ updated_by_name);
						Log.i(TAG, "<----------------------------------------->");
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns null if the request throws; BitmapFactory.decodeStream also returns null for data it
	 * cannot decode.
	 */
	public Bitmap downloadPic(String imagePath) {

		Bitmap pic = null;
		HttpClient httpClient = MyContext.obj().getHttpClient();
		HttpGet get = new HttpGet(imagePath);
		try {
			HttpResponse response = httpClient.execute(get);
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			pic = BitmapFactory.decodeStream(is);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pic;
	}

	@Override
	public void onClick(View v) {
		if (bitmaps == null) {
			return;
		}
		// Only thumbnails that already have a bitmap respond; a tap on a slot beyond
		// bitmaps.size() does nothing.
		for (int i = 0; i < bitmaps.size(); i++) {
			if (v == images.get(i)) {
				big_photo.setImageBitmap(bitmaps.get(i));
				updateBackground(i);
				updateTime(i);
				bitmap_no = i;
			}
		}
	}

	/**
	 * Runs on the main thread from MyHandler. The header shows the full entry count, but at most
	 * five pictures are fetched, one per thumbnail. For example, 8 entries show "(8)", give length
	 * 5 and endUpdate 4, and start tasks for indexes 0 to 4.
	 */
	public void startDownloadPic() {
		upload_code.setText("订单号："+MyContext.getOwner_no()+"("+values.length()+")");
		length = values.length() > 5 ? 5 : values.length();
		endUpdate = length - 1;
		// An empty result dismisses the dialog at once and leaves bitmaps null.
		if (length == 0) {
			handler.sendEmptyMessage(END_DG);
		} else {
			bitmaps = new ArrayList<Bitmap>();
			for (int i = 0; i < length; i++) {
				ReplacePic rp = new ReplacePic();
				try {
					JSONObject value = (JSONObject) values.get(i);

					String f_path = value.getString("file_path");
					String last_modified = value.getString("last_modified");
					String updated_by_name = value.getString("updated_by_name");
					String updated_by = value.getString("updated_by");
					name.setText("上传人 :" + updated_by_name);
					Long time_long = Long.parseLong(last_modified);
					Timestamp timestamp = new Timestamp(time_long);
					time.setText("上传时间:" + timestamp);
					int file_size = value.getInt("file_size");
					// Integer division, so a file_size of 2500 is shown as "2kb".
					size.setText("图片大小：" + file_size / 1000 + "kb");
					f_path = MyContext.IMAGE_HOST + "/" + f_path;
					// The slot index is passed as a string and parsed back in doInBackground.
					rp.execute(f_path, String.valueOf(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// the labels belong to the first picture, which big_photo shows
			updateTime(0);
		}
	}

	/**
	 * Called after every finished download. It fills thumbnails 0 to size-1 from the list, then
	 * shows the first bitmap large and resets bitmap_no to 0, which replaces any selection made
	 * earlier.
	 */
	public void updatePic() {
		for (int i = 0; i < bitmaps.size(); i++) {
			ImageView image = images.get(i);
			Bitmap bitmap = bitmaps.get(i);
			image.setImageBitmap(bitmap);
			image.setBackgroundResource(R.drawable.scan_photo_1);
		}
		big_photo.setImageBitmap(bitmaps.get(0));
		bitmap_no = 0;
	}

	/**
	 * Gives the chosen slot j the scan_photo_1 background and every other filled slot
	 * scan_photo_2.
	 */
	public void updateBackground(int j) {
		for (int i = 0; i < bitmaps.size(); i++) {
			images.get(i).setBackgroundResource(R.drawable.scan_photo_2);
		}
		images.get(j).setBackgroundResource(R.drawable.scan_photo_1);
	}

	public void updateTime(int j) {
		try {
			JSONObject value = values.getJSONObject(j);
			String f_path = value.getString("file_path");
			String last_modified = value.getString("last_modified");
			String updated_by_name = value.getString("updated_by_name");
			String updated_by = value.getString("updated_by");

			name.setText("上传人 :" + updated_by_name);
			// last_modified is read as epoch milliseconds; Timestamp prints it in the yyyy-mm-dd
			// hh:mm:ss.f form.
			Long time_long = Long.parseLong(last_modified);
			Timestamp timestamp = new Timestamp(time_long);
			time.setText("上传时间:" + timestamp);
			int file_size = value.getInt("file_size");
			size.setText("图片大小：" + file_size / 1000 + "kb");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DOWNLOAD_MESSAGE_SUCCESS:
				startDownloadPic();
				break;
			case UPDATE_PIC:
				updatePic();
				break;
			case END_DG:
				dg.dismiss();
				break;
			}
		}
	}

	/**
	 * Each instance downloads one picture; index records its slot so onPostExecute can tell
	 * whether this is the last task.
	 */
	public class ReplacePic extends AsyncTask<String, integer, Bitmap> {
		int j;
		int index;

		@Override
		protected void onPreExecute() {
			j = 0;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			String picPath = params[0];
			index = Integer.parseInt(params[1]);
			Bitmap pic = downloadPic(picPath);
			// Appends to the shared list in the order downloads finish, from a background thread.
			bitmaps.add(pic);
			return pic;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			handler.sendEmptyMessage(UPDATE_PIC);
			// Only the task whose index equals endUpdate dismisses the dialog.
			if (index == endUpdate) {
				handler.sendEmptyMessage(END_DG);
			}
		}
	}

	public class ScanBitmap implements Runnable {

		String no;
		String type;

		@Override
		public void run() {
			
			// Owner number and type are read from MyContext when the thread runs, not when it is
			// created.
			no = MyContext.getOwner_no();
			type = MyContext.getTrx_type();

			
			findBitmapPath(no, type);
		}

	}
}
