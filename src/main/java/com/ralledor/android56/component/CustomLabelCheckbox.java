/*
 * A labeled on/off switch: each tap on an image view flips a boolean and swaps between open and
 * close icons, and isSelectedValue reads the boolean. The label and starting state come from XML
 * attributes, and the open icon depends on the theme reported by the app context. setReadOnly
 * removes the tap listener, which freezes the current state.
 */
package com.ralledor.android56.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralledor.android56.MyContext;
import com.ralledor.android56.R;

/**
 * 自定义控件 带文字标签的复选框
 */
public class CustomLabelCheckbox extends LinearLayout {
	private TextView textLabel;
	private boolean selectedValue = false;
	private ImageView imageView;
	private Context _context;
	public CustomLabelCheckbox(Context context,AttributeSet attrs) {
		super(context, attrs);
		this._context = context;
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); //Context.LAYOUT_INFLATER_SERVICE 与 android.content.Context.LAYOUT_INFLATER_SERVICE效果完全相同
		inflater.inflate(R.layout.lb_custom_label_checkbox, this);
        textLabel = (TextView)findViewById(R.id.clc_label);
        imageView = (ImageView)findViewById(R.id.clc_icon);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.clearEditText);
        String fieldLabel = ta.getString(R.styleable.clearEditText_fieldLabel);
        String defaultValue = ta.getString(R.styleable.clearEditText_defaultValue);
        if(fieldLabel != null) this.textLabel.setText(fieldLabel);
        // parseBoolean gives true only for "true" in any letter case; any other text, or no
        // attribute, leaves the switch off.
        if(defaultValue != null) this.selectedValue = Boolean.parseBoolean(defaultValue);
        ta.recycle();
        // Only the on state sets an icon here; the off state keeps the image from the layout.
        if(this.selectedValue) {
            if(MyContext.obj().getThemeId() == R.style.LbexTheme) {
                this.imageView.setImageResource(R.drawable._lbex_icon_switch_open);
            }
            else {
                this.imageView.setImageResource(R.drawable.icon_switch_open);
            }
        }
        //开关点击事件
        imageView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(selectedValue) {
					// The close icon is the same under every theme.
					imageView.setImageResource(R.drawable.icon_switch_close);
					selectedValue = false;
				} else {
                    // LbexTheme has its own open icon; every other theme uses the default one.
                    if(MyContext.obj().getThemeId() == R.style.LbexTheme) {
                        imageView.setImageResource(R.drawable._lbex_icon_switch_open);
                    }
                    else {
                        imageView.setImageResource(R.drawable.icon_switch_open);
                    }
					selectedValue = true;
				}
			}
		});
	}
	public boolean isSelectedValue() {
		return selectedValue;
	}
	public void setReadOnly() {
		// With the listener removed, taps no longer change the value.
		imageView.setOnClickListener(null);
	}
}
