/*
 * Static helpers for common dialogs: a list picker that reports the choice through a Handler
 * message, a confirm dialog with default button texts, and a date picker bound to a
 * CustomLabelEditView's text.
 */
package com.ralledor.android56.component;

import java.util.Calendar;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.DatePicker;

import com.ralledor.android56.adapter.SingleColComboAdapter;
import com.ralledor.android56.adapter.TwoColListViewAdapter;
import com.ralledor.android56.util.DatetimeHelper;
import com.ralledor.android56.util.StringHelper;

public class UIToolkit {

	/**
	 * 弹出选择列表，选中后向handler发送what消息，data中含selectedValue和selectedName
	 */
	public static void popupListDialog(Context ctx, View anchor, boolean superMode, int colCount, String title,
			final String[] names, final String[] values, String selectedValue, final Handler handler, final int what) {
		// More than one column selects the two-column adapter; names and values must be
		// index-aligned because the clicked position indexes both.
		BaseAdapter adapter = colCount > 1 ? new TwoColListViewAdapter(ctx, names, values, selectedValue)
				: new SingleColComboAdapter(ctx, names, values, selectedValue);
		new AlertDialog.Builder(ctx).setTitle(title).setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The result is sent as a message, so the caller handles it on the handler's
				// thread and tells pickers apart by what.
				Message msg = handler.obtainMessage(what);
				Bundle data = new Bundle();
				data.putString("selectedValue", values[which]);
				data.putString("selectedName", names[which]);
				msg.setData(data);
				handler.sendMessage(msg);
			}
		}).show();
	}

	public static AlertDialog confirmDialog(Context ctx, String message, DialogInterface.OnClickListener onOk) {
		return MyDialog.confirm(ctx, message, "确定", "取消", onOk);
	}

	/** 选择日期，以yyyy-MM-dd写回 */
	public static void pickDateDialog(Context ctx, final CustomLabelEditView target) {
		Calendar c = Calendar.getInstance();
		// Empty text opens the picker on today; otherwise the text must parse as yyyy-MM-dd.
		if (!StringHelper.IsNullOrEmpty(target.getText()))
			c.setTime(DatetimeHelper.DateOfString(target.getText(), "yyyy-MM-dd"));
		new DatePickerDialog(ctx, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// DatePicker months are zero-based, so month index 0 is written as 01.
				target.setText(String.format("%04d-%02d-%02d", year, month + 1, day));
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
	}
}
