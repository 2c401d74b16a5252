/*
 * A labeled drop-down field: tapping the icon opens a list dialog through UIToolkit, and the
 * choice comes back as a COMMIT_SUCCESS message whose bundle holds the chosen value and name. The
 * field keeps both the chosen value and its display name. setItemData must supply the names and
 * matching values before setValue can look up a name. The label, must mark, hint, default value,
 * column count and text alignment come from XML attributes.
 */
package com.ralledor.android56.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralledor.android56.MsgTypes;
import com.ralledor.android56.R;

public class CustomLabelCombo extends LinearLayout {
    private TextView textLabel;//标签
	private TextView textMain;//文字区域
	private ImageView imageView;//下拉图标
	private String selectedValue = null;
	private String selectedName = null;
    private String[] itemNames;
	private String[] itemValues;
	/**
	 * 0 means the column count is chosen from the item count in setItemData.
	 */
	private int comboColCount = 1;//下拉框列数
	private Context _context;

    /* * 定义选项选中后事件处理器  */
	final Handler selectEventHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MsgTypes.COMMIT_SUCCESS:
				Bundle bundle = msg.getData();
				selectedValue = bundle.getString("selectedValue");
				selectedName = bundle.getString("selectedName");
				textMain.setText(selectedName);
                break;
			}
		}
	};

	public CustomLabelCombo(Context context, AttributeSet attrs) {
		super(context, attrs);
		this._context = context;
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); //Context.LAYOUT_INFLATER_SERVICE 与 android.content.Context.LAYOUT_INFLATER_SERVICE效果完全相同
		inflater.inflate(R.layout.lb_custom_label_combo, this);
        TextView mustLabel = (TextView)findViewById(R.id.clc_must);
        textLabel = (TextView)findViewById(R.id.clc_label);
        textMain = (TextView)findViewById(R.id.clc_main);
        imageView = (ImageView)findViewById(R.id.clc_icon);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.clearEditText);
        final boolean superMode = ta.getBoolean(R.styleable.clearEditText_superMode,false);
        String mustValue = ta.getString(R.styleable.clearEditText_mustLabel);
        String fieldLabel = ta.getString(R.styleable.clearEditText_fieldLabel);
        this.selectedValue = ta.getString(R.styleable.clearEditText_defaultValue);
        String hint = ta.getString(R.styleable.clearEditText_hint);
        this.comboColCount = ta.getInt(R.styleable.clearEditText_colCount,1);
        String align = ta.getString(R.styleable.clearEditText_align);
        ta.recycle();
        // A default value hides the must mark by setting it to empty text.
        if(mustValue == null || this.selectedValue != null) mustValue = "";
        mustLabel.setText(mustValue);
        if(fieldLabel == null) fieldLabel = "";
        this.textLabel.setText(fieldLabel);
        // The hint is set only when there is no default value.
        if(this.selectedValue == null && hint != null) this.textMain.setHint(hint);
		// 设置文本对齐
		if (align != null) {
			if (align.equals("left")) {
				this.textMain.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			} else if (align.equals("right")) {
				this.textMain.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			} else {
				// Any other align value centers the text; with no attribute the layout's gravity
				// stays.
				this.textMain.setGravity(Gravity.CENTER);
            }
		}
        final String label = fieldLabel;
        //下拉框点击事件
		imageView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The arrays and selection are read at click time, so the dialog shows the current
				// items and marks the current choice; its result returns through
				// selectEventHandler.
				UIToolkit.popupListDialog(_context, v, superMode, comboColCount, label,
						itemNames, itemValues, selectedValue, selectEventHandler, MsgTypes.COMMIT_SUCCESS);
			}
		});
	}
	public void setReadOnly() {
        imageView.setOnClickListener(null);
	}
	/**
	 * 设置单选的显示和隐藏值
	 *
	 * @param selectedValue 选中项的隐藏值
	 */
	public void setValue(String selectedValue) {
		// Null clears the value, the name and the shown text.
		if (selectedValue == null) {
			this.selectedValue = null;
			this.selectedName =  null;
			this.textMain.setText("");
			return;
		}

		this.selectedValue = selectedValue;
        // Each match sets the name, so with duplicate values the last one wins; with no match the
        // value changes but the old name and text stay. itemValues must already be set.
        for (int ic = 0; ic < itemValues.length; ic++) {
            if (itemValues[ic].equals(selectedValue)) {
                this.selectedName = this.itemNames[ic];
                this.textMain.setText(selectedName);
            }
        }
	}
    public void clearPic(){
        imageView.setVisibility(GONE);
    }
    public void showPic(){
        imageView.setVisibility(VISIBLE);
    }
	/**
	 * 获取当前控件的值
	 */
	public String getValue() {
		return this.selectedValue;
	}
	/**
	 * 获取当前控件的显示文字
	 */
	public String getDisplayText() {
		return this.selectedName;
	}
	
	/**
	 * 设置下拉控件的选项数据和选项的隐藏值
	 * 
	 * @param selectItems 选项数据
	 */
	public void setItemData(String[] selectItems,String[] valueItems,String selectedValue) {
        this.itemValues = valueItems;
        this.itemNames = selectItems;
        // With 0 columns the count decides: more than 12 items give 3 columns, 7 to 12 give 2,
        // fewer give 1; e.g. 8 values give 2. The result is stored, so later calls keep it.
        if(comboColCount==0) {
            if(itemValues.length>12) {//三列
                comboColCount = 3;
            } else if(itemValues.length>6) {//两列
                comboColCount = 2;
            } else {//单列
                comboColCount = 1;;
            }
        }
		this.setValue(selectedValue);
	}
	public void setItemData(String[] selectItems,String[] valueItems) {
		// Keeps the current selection, so a default value from XML gets its display name once the
		// items arrive.
		this.setItemData(selectItems,valueItems,this.selectedValue);
	}
}
