/*
 * Stores image records in the local m56_image table and uploads image files to the server.
 * saveImage and saveImageList both upsert by id: a lookup on id decides between insert and update,
 * and an id of "0" is never written. Each database method opens its own handle and closes it
 * before returning. uploadImage does not touch the database; it posts the raw file and turns the
 * server's JSON reply into a map, with an error_msg key when the upload fails.
 */
package com.ralledor.android56.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ralledor.android56.MsgTypes;
import com.ralledor.android56.MyContext;
import com.ralledor.android56.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.json.JSONObject;

/**
 * 处理m56_image 图片对象相关的数据库交互及上传
  */
public class ImageDao  extends BasicDao {
	private static final String TAG = "ImageDao";
	
	public ImageDao(Context c, Handler h) {
		super(c, h);
	}//end constructor
	
	/**
	 * Returns one map per matching row, each built by Util.toMap from the cursor's current row.
	 * The list is empty when nothing matches, and null is returned only when the query or a row
	 * conversion throws, so callers must handle both.
	 */
	public List<Map<String,Object>> findImagesLocal(String master_id, String trx_type){
		SQLiteDatabase	db = getWritableDatabase();
		Cursor  cursor = null;
		try{
			List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
			String[] args = new String[]{master_id,trx_type};
			 cursor = db.rawQuery("select id,master_id,trx_type,trx_type_name,image_thumb_url,image_origin_url,filename,origin_filename,file_size,upload_date,upload_status from m56_image where master_id=? and trx_type=?",args);
			while(cursor.moveToNext()){
					list.add(Util.toMap(cursor));
			}//end while
			// The finally block checks isClosed, so this early close is not repeated there.
			cursor.close();
			return list;
		}catch (Exception ex) {
			ex.printStackTrace();		
		}finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			db.close();
		}
		return null;
	}

	//保存图片记录（不存在则插入，存在则更新）
	public void saveImage(Map<String,Object> image, boolean sendMsg) {
		// The handler message is sent only after the write and the database close both finish
		// without throwing. Any exception in the lookup or write returns early, with no message
		// and nothing reported to the caller.
		SQLiteDatabase	db = getWritableDatabase();
		String id = (String)image.get("id");
		// An id of "0" is never stored; the method returns before any query is run.
		if(id.equals("0"))
			return;
		
		String sql = "select id from m56_image where id=?";
		String[] args = new String[]{id};
		ContentValues imgVal = Util.toValues(image);
		try {
			Cursor  imageCursor = db.rawQuery(sql, args);
			Log.i("ImageDao中查询到的imageCursor", ""+imageCursor);
			// An empty cursor means no row has this id, so the row is inserted; otherwise every
			// key in the map overwrites the matching column of the existing row.
			if(!imageCursor.moveToFirst()){
				long insertResult = db.insertOrThrow("m56_image", null, imgVal);
				Log.i("ImageDao中查询到数据库的插入结果：", insertResult+"");
			}else{
				db.update("m56_image", imgVal, "id=?", args);
				Log.i("ImageDao中查询到的数据库更新结果：", db.update("m56_image", imgVal, "id=?", args)+"");
			}
			imageCursor.close();
			
		} catch (Exception ex) {
			// nothing was saved: no message
			return;
		}finally{
			db.close();
		}
		// The success message carries COMMIT_SUCCESS and a fixed text, and it is skipped when no
		// handler was supplied or sendMsg is false.
		if (null != handler && sendMsg){
			Message msg = new Message();
			msg.what = MsgTypes.COMMIT_SUCCESS;
			msg.arg1 = 256;
			msg.obj = "保存成功。";
			handler.sendMessage(msg);
		}
	}//end saveImage


	/**
	 * Upserts every map inside one transaction, following saveImage's rules but sending no
	 * message. setTransactionSuccessful is reached only after the whole loop, so an exception on
	 * any entry rolls back every earlier insert and update in the batch. A null or empty list
	 * commits an empty transaction.
	 */
	public void saveImageList(List<Map<String,Object>> imageList) {
		SQLiteDatabase	db = getWritableDatabase();
		db.beginTransaction();
		Cursor  imageCursor = null;
		try {
			if( null != imageList && imageList.size() > 0){
				for(Map<String,Object> image: imageList){
					// toString accepts an id held either as a number or as a string in the map.
					String id = image.get("id").toString();
					if(id.equals("0"))
						continue;
					ContentValues imgVal = Util.toValues(image);	
					String sql = "select id from m56_image where id=?";
					String[] args = new String[]{id};
					imageCursor = db.rawQuery(sql, args);
					if (!imageCursor.moveToFirst()) {
						db.insertOrThrow("m56_image", null, imgVal);
					} else {
						db.update("m56_image", imgVal, "id=?", args);
					}
					// Each cursor is closed inside its own iteration; the finally block only
					// covers the last cursor when an exception left it open.
					imageCursor.close();
				}
			}
			db.setTransactionSuccessful();

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			db.endTransaction();
			if (imageCursor != null && !imageCursor.isClosed()) {
				imageCursor.close();
			}

			db.close();
		}
	}

	
	/**
	 * A missing id deletes nothing and is not an error. If the delete throws, the transaction ends
	 * without success, so nothing is removed, and a COMMIT_FAILED message carrying the exception
	 * text is sent.
	 */
	public void deleteImageLocal(String id){
		SQLiteDatabase	db = getWritableDatabase();
		db.beginTransaction();
		try {
				db.execSQL("delete from m56_image where id=?", new String[] {id});
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			ex.printStackTrace();
			sendMessage(MsgTypes.COMMIT_FAILED, "删除本地图片数据失败："+ ex.getMessage());
		} finally {
			db.endTransaction();
			db.close();
		}
	}


	/**
	 * Sends the file bytes as the request body and the file name in a filename header. The map
	 * holds the server's value object when status is "Success". Otherwise it holds only error_msg,
	 * taken from the server message if there is one, from a fixed network text for a non-200 reply
	 * or a missing message, or from the exception.
	 */
	public Map<String,Object> uploadImage(String filePath){
		Map<String,Object> rst = new HashMap<String,Object>();
		HttpClient httpClient = MyContext.obj().getHttpClient();
		HttpPost httpPost = new HttpPost(MyContext.SERVER_HOST+"/uploadfile");
		 try
	        {
	            File aFile = new File(filePath);
	            // A file that does not exist returns an empty map with no error_msg, and no
	            // request is sent.
	            if( !aFile.exists())
	            	return rst;
	            
                FileEntity reqEntity = new FileEntity(aFile, "binary/octet-stream");
                httpPost.setEntity(reqEntity);
                httpPost.setHeader("filename", aFile.getName());
                reqEntity.setContentType("binary/octet-stream");
	            
	            // execute the request
	            HttpResponse response = httpClient.execute(httpPost);              
                if(200 == response.getStatusLine().getStatusCode()) { //执行成功s
                	String result = org.apache.http.util.EntityUtils.toString(response.getEntity());
                	Log.i("TilDao.uploadImage", result);
                	JSONObject o = new JSONObject(result);
                	if(o.getString("status").equals("Success")){
                		rst = Util.toMap(o.getJSONObject("value"));
                		Log.i("上传图片成功！", ""+rst);
                	}else if(o.has("message")){
                		rst.put("error_msg", o.getString("message"));
                		Log.i("hasMessage上传图片失败！", ""+rst);
                	}else{
                		rst.put("error_msg", "上传图片出错！请检查网络连接。");
                		Log.i("上传图片失败！", ""+rst);
                	}
                }else{
                		rst.put("error_msg", "上传图片出错！请检查网络连接。");
                	}
	        }
	        catch (Exception e) {
	        	e.printStackTrace();
	        	rst.put("error_msg", e.getMessage());
	        }
		return rst;
	}//end uploadImage
	
}//end class
