/*
 * Lets the user attach a photo, taken with the camera or picked from the gallery, to the waybill
 * code passed in the launching intent, then uploads a compressed copy and records it on the server
 * as an attachment. onCreate stores the code in the code field and in MyContext, and each of the
 * three click targets is refused, closing the activity, while that code is empty. A camera or
 * gallery result reaches doPhoto, which resolves a file path into picPath and starts UpLoad. On a
 * worker thread UpLoad compresses the image and calls uploadImage, which posts the file and passes
 * the server's reply metadata to saveAttachment. Outcomes go back to the UI thread as messages to
 * theHandler, which shows a toast.
 */
package com.ralledor.android56.ems.scan;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralledor.android56.BaseActivity;
import com.ralledor.android56.MyContext;
import com.ralledor.android56.ems.R;
import com.ralledor.android56.util.Util_GetSmallBitMap;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class Tittle_bar_Dialog extends BaseActivity implements View.OnClickListener {
	public static final String TAG = "Tittle_bar_Dialog";
	private LinearLayout layoutTakePhoto;
	private LinearLayout layoutPickPhoto;
	private LinearLayout layoutUploadedPhotos;
	/**
	 * The two request codes go to startActivityForResult and come back to doPhoto to tell a camera
	 * shot from a gallery pick.
	 */
	public static final int SELECT_PIC_BY_TACK_PHOTO = 1;
	public static final int SELECT_PIC_BY_PICK_PHOTO = 2;
	/**
	 * Message what values that theHandler turns into success or failure toasts.
	 */
	public static final int UPLOAD_SUCCESS = 0x24;
	public static final int UPLOAD_FAIL = 0x25;
	/**
	 * Set by takePhoto before the camera starts, so doPhoto can query the same row afterwards;
	 * replaced by the result Uri for gallery picks.
	 */
	Uri photoUri;
	/**
	 * The file path UpLoad compresses; it is read on the background thread after doPhoto sets it.
	 */
	String picPath;
	/**
	 * Waybill code from the launching intent; while null or empty, every action in onClick is
	 * refused.
	 */
	String code = null;

	/**
	 * Created with the activity on the main thread, so messages sent from the upload's worker
	 * thread are handled, and toasts shown, on the UI thread.
	 */
	Handler theHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPLOAD_SUCCESS:
				Toast.makeText(Tittle_bar_Dialog.this, "上传图片成功", Toast.LENGTH_LONG).show();
				break;
			case UPLOAD_FAIL:
				Toast.makeText(Tittle_bar_Dialog.this, "上传图片失败", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog);
		initView();
		setCodeMessage();
	}

	private void initView() {
		layoutTakePhoto = (LinearLayout) findViewById(R.id.llayout01);
		layoutPickPhoto = (LinearLayout) findViewById(R.id.llayout02);
		layoutUploadedPhotos = (LinearLayout) findViewById(R.id.llayout03);
		layoutTakePhoto.setOnClickListener(this);
		layoutPickPhoto.setOnClickListener(this);
		layoutUploadedPhotos.setOnClickListener(this);
	}

	/**
	 * Reached only for touches no child view consumed, such as taps outside the three layouts, so
	 * those close the picker.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();// 随意进行操作，结束本界面
		return true;
	}

	/**
	 * 从启动的Intent中读取运单编号，并记录到MyContext
	 */
	public void setCodeMessage() {
		Intent intent = this.getIntent();
		if (intent != null) {
			code = intent.getStringExtra("code");
			// Also records the code and a fixed Receipt transaction type in MyContext's shared
			// state.
			MyContext.setOwner_no(code);
			MyContext.setTrx_type("Receipt");
		}
	}

	public void takePhoto() {
		// The camera is launched only when external storage reports MEDIA_MOUNTED; any other state
		// just shows a toast.
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			ContentValues values = new ContentValues();
			// Inserts an empty image row to get a content Uri, and passes it as EXTRA_OUTPUT so
			// the camera writes the full image there instead of returning it in the result intent.
			photoUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			startActivityForResult(intent, SELECT_PIC_BY_TACK_PHOTO);
		} else {
			Toast.makeText(this, "内存卡不存在", Toast.LENGTH_LONG).show();
		}
	}

	private void pickPhoto() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, SELECT_PIC_BY_PICK_PHOTO);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are dropped, so nothing is uploaded.
		if (resultCode == Tittle_bar_Dialog.RESULT_OK) {
			doPhoto(requestCode, data);
		}
	}

	private void doPhoto(int requestCode, Intent data) {
		// For camera shots the result intent is not used; the path comes from the DATA column of
		// the row inserted in takePhoto, and getColumnIndexOrThrow throws if that column is
		// absent.
		if (requestCode == SELECT_PIC_BY_TACK_PHOTO) {
			String[] projection = {MediaStore.Images.Media.DATA};
			Cursor cursor = this.getContentResolver().query(photoUri, null, null, null, null);
			if (cursor != null) {
				int columnIndex = cursor.getColumnIndexOrThrow(projection[0]);
				cursor.moveToFirst();
				picPath = cursor.getString(columnIndex);
				cursor.close();
			}
		}

		if (requestCode == SELECT_PIC_BY_PICK_PHOTO) {
			if (data == null) {
				Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
				return;
			}
			photoUri = data.getData();
			if (photoUri == null) {
				Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
				return;
			}
			String[] projection = {MediaStore.Images.Media.DATA};
			Cursor cursor = this.getContentResolver().query(photoUri, projection, null, null, null);
			if (cursor != null) {
				int columnIndex = cursor.getColumnIndex(projection[0]);
				// A missing column (index -1) or an empty cursor leaves picPath null instead of
				// throwing.
				picPath = columnIndex >= 0 && cursor.moveToFirst() ? cursor.getString(columnIndex) : null;
				cursor.close();
			}
			if (picPath == null) {
				Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
			}

		}
		Log.i(TAG, "picpath---------->" + picPath);
		// Only a resolved path starts an upload; UpLoad takes its input from the picPath field,
		// not from execute arguments.
		if (picPath != null) {
			new UpLoad().execute();
		}
	}

	@Override
	public void onClick(View v) {

		if (v == layoutTakePhoto) {// 拍照
			if (code == null || "".equals(code)) {
				Toast.makeText(this, "请添加运单编号", Toast.LENGTH_LONG).show();
				this.finish();
			} else {
				takePhoto();
			}
		} else if (v == layoutPickPhoto) {// 选择
			if (code == null || "".equals(code)) {
				Toast.makeText(this, "请添加运单编号", Toast.LENGTH_LONG).show();
				this.finish();
			} else {
				pickPhoto();
			}
		} else if (v == layoutUploadedPhotos) {// 查看已上传照片
			if (code == null || "".equals(code)) {
				Toast.makeText(this, "请添加运单编号", Toast.LENGTH_LONG).show();
				this.finish();
			} else {
				scanUploadedPhoto();
			}
		}
	}

	/**
	 * 上传图片的异步线程
	 * 
	 */
	public class UpLoad extends AsyncTask<String, Integer, String> {
		/**
		 * A plain Dialog holding only a ProgressBar acts as a modal spinner; it is built and shown
		 * in onPreExecute and dismissed in onPostExecute, both on the UI thread.
		 */
		Dialog dg;
		ProgressBar pb;

		@Override
		protected void onPreExecute() {
			dg = new Dialog(Tittle_bar_Dialog.this);
			pb = new ProgressBar(Tittle_bar_Dialog.this);
			dg.setTitle("正在上传...");
			dg.setContentView(pb);
			dg.show();
		}

		@Override
		protected String doInBackground(String... params) {
			// Compresses within 480 by 800 bounds and saves it under the name lastuploaded;
			// uploadImage reads back lastuploaded.JPEG from getPhotoDir, so both names must stay
			// in step.
			Bitmap smallBitmap = Util_GetSmallBitMap.compressBySize(picPath, 480, 800);
			Util_GetSmallBitMap.saveSmallBitmap("lastuploaded", smallBitmap);
			// uploadImage runs synchronously here, saveAttachment included, so onPostExecute fires
			// only after both requests have ended.
			uploadImage();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			dg.dismiss();
			// The picker closes after every upload attempt, whatever the outcome.
			Tittle_bar_Dialog.this.finish();
		}
	}

	/**
	 * 上传压缩后的照片，成功后保存附件信息
	 */
	public void uploadImage() {

		HttpClient httpClient = MyContext.obj().getHttpClient();
		HttpPost httpPost = new HttpPost(MyContext.SERVER_HOST + "/uploadfile");
		File aFile = null;
		try {
			aFile = new File(Util_GetSmallBitMap.getPhotoDir(), "lastuploaded.JPEG");

			// If the compressed file is missing, no request is made and no message is sent, so the
			// user sees no toast.
			if (aFile.exists()) {
				FileEntity reqEntity = new FileEntity(aFile, "binary/octet-stream");
				httpPost.setEntity(reqEntity);
				// The body is the raw file bytes, so the file name travels in a filename header
				// instead.
				httpPost.setHeader("filename", aFile.getName());
				reqEntity.setContentType("binary/octet-stream");
				Log.i(TAG, "executing" + httpPost.getRequestLine());
				HttpResponse response = httpClient.execute(httpPost);
				String result;
				// A non-200 reply sends no message, while any exception, including a missing JSON
				// key, goes to the catch and posts UPLOAD_FAIL.
				if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
					result = EntityUtils.toString(response.getEntity());
					Log.i(TAG, result);
					JSONObject json = new JSONObject(result);
					String status = json.getString("status");
					JSONObject value = json.getJSONObject("value");
					String upload_num = value.getString("upload_num");
					String f_size = value.getString("f_size");
					String f_name = value.getString("f_name");
					// f_upload_time is read as a long and passed to Timestamp, so it is taken as
					// milliseconds since the epoch.
					long upload_time = value.getLong("f_upload_time");
					String f_path = value.getString("f_path");
					// 将上传了的照片信息保存到base.attachment表
					JSONObject ajson = new JSONObject();
					ajson.put("owner_id", null);
					// The waybill code fills both owner_no and code, and also appears in the
					// display name.
					ajson.put("owner_no", code);
					ajson.put("owner_type", "ems.EmsOrder");
					ajson.put("trx_type", "Receipt");
					ajson.put("trx_type_name", "签收");
					ajson.put("code", code);
					ajson.put("name", "签收图片--" + code);
					ajson.put("file_path", f_path);
					ajson.put("orig_file_name", f_name);
					ajson.put("file_size", f_size);
					ajson.put("last_modified", new Timestamp(upload_time));
					saveAttachment(ajson);
				}
			}
		} catch (Exception e) {
			// 如果失败了，发送失败的消息
			Message mg = new Message();
			mg.what = UPLOAD_FAIL;
			theHandler.sendMessage(mg);
		}
	}

	/**
	 * 过程：将已经上传好的附件信息保存到base.attachement表
	 * 
	 * @param json
	 */
	public void saveAttachment(JSONObject json) {
		HttpClient httpClient = MyContext.obj().getHttpClient();
		HttpPost httpPost = new HttpPost(MyContext.SERVER_HOST + "/services/base.Attachment/saveAttachment");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// The whole record goes as one form field named data, whose value is the JSON text,
		// URL-encoded as UTF-8.
		nameValuePairs.add(new BasicNameValuePair("data", json.toString()));
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			HttpResponse response = httpClient.execute(httpPost);
			// Success requires both HTTP 200 and a status exactly equal to Success; any other
			// status posts UPLOAD_FAIL, while a non-200 reply or an exception posts nothing.
			if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
				String result = EntityUtils.toString(response.getEntity());
				Log.i(TAG, "saveResult------------------->" + result);
				JSONObject bjson = new JSONObject(result);
				String status = bjson.getString("status");
				if (bjson.has("errorCode")) {
					String errorCode = bjson.getString("errorCode");
				}
				if (bjson.has("message")) {
					String message = bjson.getString("message");
				}
				Message mg = new Message();
				if ("Success".equals(status)) {
					// 保存成功提示用户保存成功
					mg.what = UPLOAD_SUCCESS;
					theHandler.sendMessage(mg);
				} else {
					mg.what = UPLOAD_FAIL;
					theHandler.sendMessage(mg);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 跳转到展示照片的activity
	 */
	protected void scanUploadedPhoto() {
		Intent intent = new Intent();
		intent.setClass(Tittle_bar_Dialog.this, UploadPhotoActivity.class);
		this.startActivity(intent);
		// The picker is closed so returning from the photo list goes back to the screen that
		// opened it.
		this.finish();
	}
}
