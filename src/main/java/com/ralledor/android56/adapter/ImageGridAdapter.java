/*
 * Feeds a grid of image thumbnails from a list of maps, picking for each item a remote or local
 * source from its upload status and marking pending, running or failed uploads with a colored
 * label. An item whose id is "0" is drawn without delete icon or label, and tapping it posts
 * ADD_NEW_IMAGE_TO_LIST with the tapped view to the shared handler. Tapping any other thumbnail
 * opens DisplayFullImageActivity with that item's original image. Tapping a delete icon posts
 * DELETE_IMAGE_FROM_LIST with the item's id. The list is held by reference, so the caller's
 * changes to it show once the adapter is notified.
 */
package com.ralledor.android56.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralledor.android56.MsgTypes;
import com.ralledor.android56.MyContext;
import com.ralledor.android56.R;
import com.ralledor.android56.base.DisplayFullImageActivity;
import com.ralledor.android56.util.ImageHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

public class ImageGridAdapter extends BaseAdapter {

	private Context _context;
	/**
	 * Each map needs "id" and "image_thumb_url", and every item whose id is not "0" also needs
	 * "upload_status" and, for taps, "image_origin_url"; a missing key makes toString() throw a
	 * NullPointerException.
	 */
	private List<Map<String, Object>> listItems;
	/**
	 * Unboxed by the comparison in getView, so it must not be null; true hides every delete icon.
	 */
	private Boolean _isReadOnly;

	/**
	 * Receives both the add and the delete messages, despite its name.
	 */
	private Handler _deleteHandler;

	public ImageGridAdapter(Context context, List<Map<String, Object>> datas, Boolean isReadOnly, Handler deleteHandler) {
		_context = context;
		listItems = datas;
		_isReadOnly = isReadOnly;

		_deleteHandler = deleteHandler;
	}

	public int getCount() {
		return listItems.size();
	}

	public Object getItem(int position) {
		return listItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup viewGroup) {
		ViewHolder _holder;

		// A recycled row already carries its ViewHolder in its tag, so findViewById runs only when
		// a row is first inflated.
		if (contentView == null) {
			_holder = new ViewHolder();

			contentView = LayoutInflater.from(_context).inflate(R.layout.lb_item_image_grid, null);
			_holder.ivGridItemImage = (ImageView) contentView.findViewById(R.id.iv_grid_item_image);
			_holder.ivGridItemImageDelete = (ImageView) contentView.findViewById(R.id.iv_grid_item_image_delete);
			_holder.tvGridItemText = (TextView) contentView.findViewById(R.id.tv_grid_item_text);

			contentView.setTag(_holder);
		} else {
			_holder = (ViewHolder) contentView.getTag();
		}

		// 图片地址
		Map<String, Object> itemMap = listItems.get(position);
		String imgUrl = itemMap.get("image_thumb_url").toString();
		if (itemMap.get("id").toString().equals("0") != true) {
			if (itemMap.get("upload_status").toString().equals("1") == true) {
				imgUrl = MyContext.IMAGE_HOST + "/" + imgUrl;
			} else {
				imgUrl = "file://" + imgUrl;
			}
		}

		ImageLoader.getInstance().displayImage(imgUrl, _holder.ivGridItemImage, ImageHelper.getDisplayImageOptions());
		// The tap listener reads the id back from this tag instead of capturing position, then
		// looks the item up by id when the tap happens.
		_holder.ivGridItemImage.setTag(itemMap.get("id"));

		// 删除图标
		_holder.ivGridItemImageDelete.setTag(itemMap.get("id"));

		if (itemMap.get("id").toString().equals("0") == true) {
			_holder.ivGridItemImageDelete.setVisibility(View.GONE);
			_holder.tvGridItemText.setVisibility(View.GONE);
		} else {
			if (_isReadOnly == true) {
				_holder.ivGridItemImageDelete.setVisibility(View.GONE);
			} else {
				_holder.ivGridItemImageDelete.setVisibility(View.VISIBLE);
			}

			// Status "1" hides the label; "3" shows it in green, "2" in red and any other value in
			// white. Visibility is set on every branch because recycled rows keep their last
			// state.
			String strUploadStatus = itemMap.get("upload_status").toString();
			if (strUploadStatus.equals("1") == true) {
				_holder.tvGridItemText.setVisibility(View.GONE);
			} else {
				_holder.tvGridItemText.setVisibility(View.VISIBLE);

				if (strUploadStatus.equals("3") == true) {
					_holder.tvGridItemText.setText("上传中...");
					_holder.tvGridItemText.setTextColor(Color.rgb(0, 255, 0));
				} else if (strUploadStatus.equals("2") == true) {
					_holder.tvGridItemText.setText("上传失败");
					_holder.tvGridItemText.setTextColor(Color.rgb(255, 0, 0));
				} else {
					_holder.tvGridItemText.setText("等待上传");
					_holder.tvGridItemText.setTextColor(Color.rgb(255, 255, 255));
				}
			}
		}

		// A new listener is set on every bind, replacing the one left by the row's previous item.
		_holder.ivGridItemImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String strId = v.getTag().toString();
				if (strId.equals("0") == true) {
					Message msg = new Message();
					msg.what = MsgTypes.ADD_NEW_IMAGE_TO_LIST;
					msg.obj = v;
					_deleteHandler.sendMessage(msg);
					return;
				}

				Map<String, Object> map = null;
				boolean isEqual = false;
				// Linear search for the first map with the tapped id; if none matches, for example
				// because the item was removed meanwhile, the tap does nothing.
				for (int i = 0; i < listItems.size(); i++) {
					map = listItems.get(i);
					if (map.get("id").toString().equals(strId) == true) {
						isEqual = true;
						break;
					}
				}

				if (isEqual == true) {
					// Built with the same host or file rule as the thumbnail, but from the
					// "image_origin_url" key.
					String strImageOriginalUrl;
					if (map.get("upload_status").toString().equals("1") == true) {
						strImageOriginalUrl = MyContext.IMAGE_HOST + "/" + map.get("image_origin_url").toString();
					} else {
						strImageOriginalUrl = "file://" + map.get("image_origin_url").toString();
					}

					// 显示原图
					Intent it = new Intent(_context, DisplayFullImageActivity.class);
					it.putExtra("image_url", strImageOriginalUrl);
					_context.startActivity(it);
				}
			}
		});

		_holder.ivGridItemImageDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.what = MsgTypes.DELETE_IMAGE_FROM_LIST;
				// The raw id object from the tag is sent, not its string form.
				msg.obj = v.getTag();
				_deleteHandler.sendMessage(msg);
			}
		});

		return contentView;
	}

	private class ViewHolder {
		public ImageView ivGridItemImage, ivGridItemImageDelete;
		public TextView tvGridItemText;
	}

}
