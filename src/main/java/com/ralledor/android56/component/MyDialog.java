/*
 * Static builders for AlertDialogs with a fixed title. They return dialogs that are not yet shown,
 * so callers must call show().
 */
package com.ralledor.android56.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 确认与提示对话框
 */
public class MyDialog {

	public static AlertDialog confirm(Context ctx, String message, String okText, String cancelText,
			DialogInterface.OnClickListener onOk) {
		return confirm(ctx, message, okText, cancelText, onOk, null);
	}

	/** onCancel为null时取消按钮只关闭对话框 */
	public static AlertDialog confirm(Context ctx, String message, String okText, String cancelText,
			DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
		// Not cancelable, so the back key and outside touches cannot dismiss it; only a button
		// closes it.
		return new AlertDialog.Builder(ctx).setTitle("提示").setMessage(message).setCancelable(false)
				.setPositiveButton(okText, onOk).setNegativeButton(cancelText, onCancel).create();
	}

	/**
	 * A single-button variant; with a null onOk the button only dismisses the dialog.
	 */
	public static AlertDialog info(Context ctx, String message, String okText, DialogInterface.OnClickListener onOk) {
		return new AlertDialog.Builder(ctx).setTitle("提示").setMessage(message).setCancelable(false)
				.setPositiveButton(okText, onOk).create();
	}
}
