/*
 * Manages the grid of photos attached to a record: it loads them, adds new ones from the camera or
 * the album, deletes them, and uploads the pending ones one at a time. imageList is the shared
 * state; while it holds fewer entries than the limit, index 0 is a "+" placeholder with id "0",
 * which the counts leave out. A new image is scaled into a thumbnail and a reduced copy under the
 * app's external files directory, saved through ImageDao when syncDb is set, and inserted after
 * the placeholder. Each upload round runs on a background thread and then posts a COMMIT_SUCCESS
 * message with arg1 ON_UPLOAD_IMAGE; the host must answer that message by calling onUploadImage to
 * move on to the next image.
 */
package com.ralledor.android56.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.ralledor.android56.BaseActivity;
import com.ralledor.android56.MsgTypes;
import com.ralledor.android56.MyContext;
import com.ralledor.android56.R;
import com.ralledor.android56.adapter.ImageGridAdapter;
import com.ralledor.android56.component.InnerLineGridView;
import com.ralledor.android56.component.MyDialog;
import com.ralledor.android56.dao.ImageDao;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoManager {

    /**
     * Put in arg1, with what set to COMMIT_SUCCESS, after every upload attempt, whether it
     * succeeded or failed.
     */
    public static final int ON_UPLOAD_IMAGE = 0x1000;

    private BaseActivity activity;
    private Handler handler;
    
    private File extStoreRoot;
    
    private InnerLineGridView gvImages;
    private TextView tvTotalImageCount, tvUploadImageCount, tvUploadImage;

    /**
     * Read from the launching intent's "is_from_server" extra and handed to every ImageGridAdapter
     * built here.
     */
    private boolean isFromServer = false;
    
    /**
     * Copied into each new image's map by insertImageList, so it must be set before images are
     * added; otherwise the entry holds null.
     */
    private String masterId;
    private String trxType;
    /**
     * When true, new images and successful uploads are written through dao.saveImage.
     */
    private boolean syncDb;
    private ImageDao dao;

    /**
     * Backs the grid; the "+" entry at index 0, present while below the limit, is not counted in
     * totalImageCount.
     */
    private List<Map<String, Object>> imageList = null;
    /**
     * totalImageCount counts real images only; uploadedCount counts those whose upload status
     * reads "1".
     */
    private int totalImageCount = 0, uploadedCount = 0;

    private Boolean allowUpload;
    /**
     * 1-based position of the image in the current upload run; shown in the progress text and
     * compared with uploadingCount in onUploadImage.
     */
    private int currUploadIndex;
    /**
     * Image of the running round, read and updated by the background thread; also marks where the
     * next round starts its search.
     */
    private Map<String, Object> currUploadImage;
    /**
     * Number of pending images, fixed when a run starts; it sets how many rounds the run makes.
     */
    private int uploadingCount;

    public PhotoManager(Activity activity, Handler handler) {

    }
    
    public PhotoManager(BaseActivity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;

        dao = new ImageDao(activity, handler);
        isFromServer = activity.getIntent().getBooleanExtra("is_from_server", false);

        gvImages = (InnerLineGridView) activity.findViewById(R.id.gvImageList);
        tvTotalImageCount = (TextView) activity.findViewById(R.id.tv_total_image_count);
        tvUploadImageCount = (TextView) activity.findViewById(R.id.tv_upload_image_count);
        tvUploadImage = (TextView) activity.findViewById(R.id.tv_upload_image);

        // App-specific external directory; the camera writes temp.jpg here, and saved images go
        // into its "driving" subfolder.
        extStoreRoot = activity.getExternalFilesDir(null);

        // Starts from an empty list, so the grid first shows only the "+" entry.
        loadImages((List<Map<String, Object>>) null);
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    /**
     * Stored with each local image; the host reads its local images back by it.
     */
    public void setTrxType(String trxType) {
        this.trxType = trxType;
    }

    public void setSyncDb(boolean syncDb) {
        this.syncDb = syncDb;
    }

    public List<Map<String, Object>> getImageList() {
        return this.imageList;
    }

    /**
     * 从相册返回
     * 
     * @param data
     */
    public void pickedByAlbum(Intent data) {
        // Meant for the album result; the full-size bitmap is decoded through MediaStore from the
        // returned content URI.
        try {
            ContentResolver resolver = activity.getContentResolver();
            Uri originalUri = data.getData(); // 获得 图片的 uri
            Bitmap image = MediaStore.Images.Media.getBitmap(resolver, originalUri);
            if (image != null) {
                this.insertImageList(image);
            } else {
                Toast.makeText(activity, "获取相册图片出错,请稍候重试。", Toast.LENGTH_LONG).show();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 拍照之后返回
     */
    public void pickedByCamera() {
        // Reads the file the camera intent was told to write through EXTRA_OUTPUT; if decoding
        // yields null, nothing is added and no message is shown.
        Bitmap image = BitmapFactory.decodeFile(extStoreRoot.getAbsolutePath() + "/temp.jpg");
        if (image != null) {
            this.insertImageList(image);
        }
    }

    /**
     * Both files share one generated guid in their names, so the thumbnail and the copy stay
     * paired; the passed bitmap is recycled here and cannot be used by the caller afterwards.
     */
    public void insertImageList(Bitmap origin_image) {

        String guid = Util.guid();
        String extFilePath = extStoreRoot.getAbsolutePath() + "/driving";

        // Integer division by the scale constants; for example, a factor of 4 would turn 4000x3000
        // into 1000x750.
        Bitmap thumb_image = ImageHelper.zoomBitmap(origin_image, origin_image.getWidth() / MyContext.THUMBNAIL_SCALE_TIMES,
                origin_image.getHeight() / MyContext.THUMBNAIL_SCALE_TIMES);
        ImageHelper.savePhotoToSDCard(extFilePath, guid + "_thumb.jpg", thumb_image);

        Bitmap zoomed_image = ImageHelper.zoomBitmap(origin_image, origin_image.getWidth() / MyContext.ORIGIN_IMAGE_SCALE_TIMES,
                origin_image.getHeight() / MyContext.ORIGIN_IMAGE_SCALE_TIMES);
        ImageHelper.savePhotoToSDCard(extFilePath, guid + ".jpg", zoomed_image);

        // Recycling frees the pixel memory once both copies are on disk.
        zoomed_image.recycle();
        thumb_image.recycle();
        origin_image.recycle();

        String fileName = guid + ".jpg";
        String thumb_image_url = extFilePath + "/" + guid + "_thumb.jpg";
        String origin_image_url = extFilePath + "/" + guid + ".jpg";

        Map<String, Object> image = new HashMap<String, Object>();
        image.put("id", guid);
        image.put("master_id", masterId);
        image.put("trx_type", trxType);
        image.put("image_thumb_url", thumb_image_url);
        image.put("image_origin_url", origin_image_url);
        image.put("origin_filename", fileName);
        // "0" marks a pending image; an upload round later sets the integer 1 on success or 2 on
        // failure.
        image.put("upload_status", "0");

        if (syncDb) {
            dao.saveImage(image, false);
        }

        // With 11 images the list is the "+" entry plus 11, so the 12th takes the placeholder's
        // slot and the list ends with 12 real images; otherwise the new image goes right after the
        // "+", newest first.
        if (totalImageCount == 11) { // 第12张图片替换掉第一个 +号选项
            imageList.remove(0);
            imageList.add(0, image);
        } else {
            imageList.add(1, image);
        }
        totalImageCount++;
        tvTotalImageCount.setText("" + totalImageCount);

        // A new adapter is built on each change instead of notifying the old one.
        ImageGridAdapter adapter = new ImageGridAdapter(activity,
                imageList, isFromServer, handler);
        gvImages.setAdapter(adapter);
    }

    /**
     * Removes the first entry with the given id and keeps both counters and the labels in step
     * with it.
     */
    private void deleteFromImageList(String imgId) {
        for (Map<String, Object> map : imageList) {
            if (map.get("id").toString().equals(imgId)) {
                // The break right after this removal matters: going on with the for-each after
                // changing the list would throw ConcurrentModificationException.
                imageList.remove(map);
                totalImageCount--;
                tvTotalImageCount.setText("" + totalImageCount);
                // toString makes both the string "1" and the integer 1 set by an upload count as
                // uploaded.
                if ("1".equals(map.get("upload_status").toString())) {
                    uploadedCount--;
                    tvUploadImageCount.setText("" + uploadedCount);
                }
                // Dropping from 12 images to 11 brings back the "+" placeholder at index 0.
                if (totalImageCount == 11) { // 删除第12张图片后恢复 +号选项
                    Map<String, Object> img = new HashMap<String, Object>();
                    img.put("id", "0");
                    img.put("image_thumb_url", "drawable://" + String.valueOf(R.drawable.btn_add_image));
                    img.put("image_origin_url", "drawable://" + String.valueOf(R.drawable.btn_add_image));
                    img.put("upload_status", "0");
                    imageList.add(0, img);
                }
                ImageGridAdapter adapter = new ImageGridAdapter(activity, imageList, isFromServer, handler);
                gvImages.setAdapter(adapter);
                break;
            }
        }
        // The local record is deleted by id even when no entry in the list matched.
        dao.deleteImageLocal(imgId);
    }
    
    /**
     * Tags each object with from_server; server images are marked "1", so they count as uploaded.
     * On any JSON error a toast is shown and the current list is kept.
     */
    public void loadImages(JSONArray jImages, boolean from_server) {

        List<Map<String, Object>> images = new ArrayList<Map<String, Object>>();
        
        try {
            for (int i = 0; i < jImages.length(); i++) {
                JSONObject image = jImages.getJSONObject(i);
                image.put("from_server", from_server);
                if (from_server) {
                    image.put("upload_status", "1"); // 1 表示已上传成功
                }
                images.add(Util.toMap(image));
            }
        } catch (Exception ex) {
            Toast.makeText(activity, ex.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        loadImages(images);
    }
    
    /**
     * Takes the given list as the new imageList and inserts the placeholder into it, so the
     * caller's list is changed.
     */
    public void loadImages(List<Map<String, Object>> images) {

        if(images == null) {
            images = new ArrayList<Map<String, Object>>();
        }
        
        uploadedCount = 0;
        // Counted before the placeholder is added, so the "+" entry is never part of the total.
        totalImageCount = images.size();
        this.imageList = images;
        if (images.size() < MyContext.UPLOAD_MAX_IMAGE_COUNT) { // 最多上传12张图片
            Map<String, Object> img = new HashMap<String, Object>();
            img.put("id", "0");
            img.put("image_thumb_url", "drawable://" + String.valueOf(R.drawable.btn_add_image));
            img.put("image_origin_url", "drawable://" + String.valueOf(R.drawable.btn_add_image));
            img.put("upload_status", "0");
            images.add(0, img);
        }

        for (Map<String, Object> image : images) {
            // Matches only the string "1", the form loadImages(JSONArray) writes, not the integer
            // 1 written after an upload.
            if ("1".equals(image.get("upload_status"))) {
                uploadedCount++;
            }
        }

        tvTotalImageCount.setText("" + totalImageCount);
        tvUploadImageCount.setText("" + uploadedCount);

        ImageGridAdapter adapter = new ImageGridAdapter(activity,
                images, isFromServer, handler);
        gvImages.setAdapter(adapter);
    }

    /**
     * True while at least one real image has not been uploaded.
     */
    public boolean needUpload() {
        return totalImageCount > uploadedCount;
    }

    private void uploadImage() {
        // A run's first round starts at the top; each later round after the image of the round
        // before, so one that failed is not picked again in the same run.
        int from = currUploadIndex == 1 ? 0 : imageList.indexOf(currUploadImage) + 1;
        // Cleared so that a null after the loop means no image is left to upload.
        currUploadImage = null;
        // Skips the "+" entry and anything with status 1; toString matches both the string and the
        // integer form. An entry left at 2 by a failure is picked again in the next run.
        for (Map<String, Object> image : imageList.subList(from, imageList.size())) {
            if (!image.get("id").toString().equals("0") &&
                    !image.get("upload_status").toString().equals("1")) {
                currUploadImage = image;
                break;
            }
        }
        if (currUploadImage == null) {
            Toast.makeText(activity, "没有找到需要上传的图片信息。", Toast.LENGTH_LONG).show();
            return;
        }
        
        // Shows progress as position over total, for example 2/3.
        activity.showProgressDialog(activity, "", String.format("正在上传第 %d/%d 张图片...", 
                currUploadIndex, uploadingCount), true);
        
        // A new single-thread executor per round; the work reports back only through the handler
        // message.
        ExecutorService excutor = Executors.newSingleThreadExecutor();
        excutor.submit(new Runnable() {
            @Override
            public void run() {
                // The thumbnail goes first and the original only if the thumbnail succeeded;
                // either failure marks the image 2.
                Map<String, Object> result = dao.uploadImage(currUploadImage.get("image_thumb_url").toString());
                if (result.containsKey("error_msg")) {
                    currUploadImage.put("upload_status", 2); // 2 上传失败
                    Log.e("PhotoManager.uploadImage.thumb", result.get("error_msg").toString());
                } else {
                    String thumbFilePath = result.get("f_path").toString();

                    result = dao.uploadImage(currUploadImage.get("image_origin_url").toString());
                    Log.i("PhotoManager中取到的result值：",""+result);
                    if (result.containsKey("error_msg")) {
                        currUploadImage.put("upload_status", 2); // 2 上传失败
                        Log.e("PhotoManager.uploadImage.origin", result.get("error_msg").toString());
                    } else {
                        // On success the local paths are replaced by the server paths, and the
                        // server's file details are stored on the entry.
                        currUploadImage.put("image_thumb_url", thumbFilePath);
                        currUploadImage.put("image_origin_url", (String) result.get("f_path"));
                        currUploadImage.put("filename", (String) result.get("f_name"));
                        currUploadImage.put("file_size", result.get("f_size"));
                        currUploadImage.put("upload_date", result.get("f_upload_time"));
                        currUploadImage.put("upload_status", 1); // 1 上传成功
                        Log.i("PhotoManager中取到的currUploadImage值：",""+ String.valueOf(currUploadImage));

                        if (syncDb) {
                            dao.saveImage(currUploadImage, false);
                        }
                        // Incremented on the background thread; the label shows the new value only
                        // when the run finishes.
                        uploadedCount++;
                    }
                }
                // Posted on both outcomes, so the run always goes on to its next round.
                Message msg = new Message();
                msg.what = MsgTypes.COMMIT_SUCCESS;
                msg.arg1 = PhotoManager.ON_UPLOAD_IMAGE;
                handler.sendMessage(msg);          
            }
        });
    }

    /**
     * Shows a bottom popup with camera, album and cancel buttons; each button first closes the
     * popup.
     */
    public void onMsgForAddNewImage(View v) {
        View pvImage;
        PopupWindow pwImage;

        pvImage = LayoutInflater.from(activity).inflate(
                R.layout.lb_menu_select_image, null);

        pwImage = new PopupWindow(pvImage, LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT, true);

        final PopupWindow popupWindow = pwImage;

        Button btnFromPhotograph = (Button) pvImage
                .findViewById(R.id.btn_from_photograph);
        btnFromPhotograph.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // The camera writes its full-size image to temp.jpg, replacing any earlier one;
                // pickedByCamera reads it when the result arrives.
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                Uri imageUri = Uri.fromFile(new File(extStoreRoot, "temp.jpg"));
                // 指定存储路径，这样就可以保存原图了
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                activity.startActivityForResult(intent, MsgTypes.REQUEST_CODE_FROM_PHOTOGRAPH);
            }
        });

        Button btnFromAlbum = (Button) pvImage
                .findViewById(R.id.btn_from_album);
        btnFromAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // Lets the user choose any image content; pickedByAlbum handles the result.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                activity.startActivityForResult(intent, MsgTypes.REQUEST_CODE_PICK_IMAGE);
            }
        });

        Button btnCancel = (Button) pvImage.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        // Touching outside the popup also closes it.
        pwImage.setOutsideTouchable(true);
        pwImage.setAnimationStyle(R.style.AnimPopupDialog);
        pwImage.showAtLocation(v, Gravity.BOTTOM, 0, 0);  // 设置layout在PopupWindow中显示的位置
    }

    /**
     * 删除照片
     * @param imgId
     */
    public void onMsgForRemoveImage(final String imgId) {
        // The image is removed only after the user confirms.
        MyDialog.confirm(activity, "确定要删除这张图片吗？", "确定", "取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteFromImageList(imgId);
                    }
                }).show();
    }



    /**
     * 上传照片
     * @param v
     */
    public void onUploadImageClick(View v) {
        // Pending images are counted once, when the run starts; for example, 5 images with 2
        // already uploaded give 3 rounds.
        uploadingCount = this.totalImageCount - this.uploadedCount;
        if (uploadingCount == 0) {
            //照片已上传完毕
            Toast.makeText(activity, "没有图片需要上传！请先添加图片。", Toast.LENGTH_LONG).show();
            return;
        }
        allowUpload = false;
        //判断网络
        if (!MyContext.isWifi(activity)) {
            MyDialog.confirm(activity,
                    "当前网络不是wifi网络,上传图片可能会耗费大量手机流量，且持续时间长，继续上传吗？", "确定", "取消",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            allowUpload = true;
                            // Index 1 makes uploadImage search from the top of the list.
                            currUploadIndex = 1;
                            uploadImage();
                        }
                    }).show();
        } else {
            allowUpload = true;
            currUploadIndex = 1;
            uploadImage();
        }

    }
    
    /**
     *  循环上传
     */
    public void onUploadImage() {
        // Call once per ON_UPLOAD_IMAGE message; with uploadingCount 3, the third message lifts
        // the index to 4, which ends the run.
        currUploadIndex++;
        if (currUploadIndex <= uploadingCount) {
            uploadImage();
        } else {
            // At the end of a run the uploaded count label and the grid are refreshed, so the new
            // statuses show.
            tvUploadImageCount.setText(String.valueOf(uploadedCount));

            ImageGridAdapter adapter = new ImageGridAdapter(activity, imageList, isFromServer, handler);
            gvImages.setAdapter(adapter);
        }
    }    
    
    // /////////////////////////////////////////////////////////////////////////////
    // for debug
    private void demoImages() {

        // Builds a fixed sample list: the "+" entry followed by five file entries with statuses 1,
        // 2, 1, 3 and 0.
        imageList = new ArrayList<Map<String, Object>>();
        
        Map<String, Object> img = new HashMap<String, Object>();
        img.put("id", "0");
        img.put("image_thumb_url", "drawable://" + String.valueOf(R.drawable.btn_add_image));
        img.put("image_origin_url", "drawable://" + String.valueOf(R.drawable.btn_add_image));
        img.put("upload_status", "0");
        imageList.add(img);

        img = new HashMap<String, Object>();
        img.put("id", "1");
        img.put("image_thumb_url", "file:///storage/emulated/0/DCIM/Camera/lastuploaded.JPEG");
        img.put("image_origin_url", "file:///storage/emulated/0/DCIM/Camera/lastuploaded.JPEG");
        img.put("upload_status", "1");
        imageList.add(img);

        img = new HashMap<String, Object>();
        img.put("id", "2");
        img.put("image_thumb_url", "file:///storage/emulated/0/baidu/searchbox/downloads/m_14_634814367363593750_35720894.jpg");
        img.put("image_origin_url", "file:///storage/emulated/0/baidu/searchbox/downloads/m_14_634814367363593750_35720894.jpg");
        img.put("upload_status", "2");
        imageList.add(img);

        img = new HashMap<String, Object>();
        img.put("id", "3");
        img.put("image_thumb_url", "file:///storage/emulated/0/baidu/searchbox/downloads/bki-20130428101912-1626420257.jpg");
        img.put("image_origin_url", "file:///storage/emulated/0/baidu/searchbox/downloads/bki-20130428101912-1626420257.jpg");
        img.put("upload_status", "1");
        imageList.add(img);

        img = new HashMap<String, Object>();
        img.put("id", "4");
        img.put("image_thumb_url", "file:////storage/emulated/0/baidu/searchbox/downloads/200811484619947_2.jpg");
        img.put("image_origin_url", "file:////storage/emulated/0/baidu/searchbox/downloads/200811484619947_2.jpg");
        img.put("upload_status", "3");
        imageList.add(img);

        img = new HashMap<String, Object>();
        img.put("id", "5");
        img.put("image_thumb_url", "file:////storage/emulated/0/baidu/searchbox/downloads/54684-12022511043243.jpg");
        img.put("image_origin_url", "file:////storage/emulated/0/baidu/searchbox/downloads/54684-12022511043243.jpg");
        img.put("upload_status", "0");
        imageList.add(img);
    }

}
