/*
 * Inflates a row of three text views and fills them from the startText, middleText and endText
 * attributes of the clearEditText set.
 */
package com.ralledor.android56.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralledor.android56.R;

/**
 * 自定义控件头部
 */
public class CustomComplexLabel extends LinearLayout {
	public CustomComplexLabel(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); //Context.LAYOUT_INFLATER_SERVICE 与 android.content.Context.LAYOUT_INFLATER_SERVICE效果完全相同
		// Inflating with this view as root attaches the layout's views under it, so the
		// findViewById calls below find them.
		inflater.inflate(R.layout.lb_custom_complex_label, this);
		TextView startLabel = (TextView)findViewById(R.id.clc_start);
		TextView middleLabel = (TextView)findViewById(R.id.clc_middle);
		TextView endLabel = (TextView)findViewById(R.id.clc_end);
        // A missing attribute sets empty text, replacing any text from the layout.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.clearEditText);
        String startText = ta.getString(R.styleable.clearEditText_startText);
        String middleText = ta.getString(R.styleable.clearEditText_middleText);
        String endText = ta.getString(R.styleable.clearEditText_endText);
        ta.recycle();
        if(startText != null){
        	startLabel.setText(startText);
        }else{
        	startLabel.setText("");
        }
        if(middleText != null){
        	middleLabel.setText(middleText);
        }else{
        	middleLabel.setText("");
        }
        if(endText != null){
        	endLabel.setText(endText);
        }else{
        	endLabel.setText("");
        }
	}
	
}
