/*
 * A checkbox-like row made of a caption and an icon whose image follows the boolean selectedValue.
 * The initial state comes from the defaultValue attribute. With superMode false, which is the
 * default, tapping the row toggles the value; setOnClickListener and setReadOnly replace or remove
 * that row listener.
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

public class CustomSimpleCheckbox extends LinearLayout {

	private TextView textLabel;
	private ImageView imageView;
	private LinearLayout llSimpleCheckbox;
	private boolean selectedValue = false;
	
	public CustomSimpleCheckbox(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.lb_custom_simple_checkbox, this);
		
		llSimpleCheckbox = (LinearLayout)findViewById(R.id.ll_simple_checkbox_outline);
		textLabel = (TextView)findViewById(R.id.csc_checkbox_label);
		imageView = (ImageView)findViewById(R.id.csc_checkbox_icon);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.clearEditText);
		Boolean superMode = a.getBoolean(R.styleable.clearEditText_superMode, false);
        String fieldLabel = a.getString(R.styleable.clearEditText_fieldLabel);
        // parseBoolean gives true only for "true" in any letter case, so a missing attribute or
        // any other text starts the box unselected.
        setSelectedValue(Boolean.parseBoolean(a.getString(R.styleable.clearEditText_defaultValue)));
        a.recycle();

        //标题
        if(fieldLabel!=null){
        	textLabel.setText(fieldLabel);
        }
        
        // With superMode true, tapping does nothing until a listener is set.
        if(!superMode)
        {
			llSimpleCheckbox.setOnClickListener(new  OnClickListener() {
	
				@Override
				public void onClick(View v) {
					// Toggles through setSelectedValue so that the icon changes together with the
					// flag.
					setSelectedValue(!selectedValue);
				}
			});
        }
	}
	public boolean getSelectedValue(){
		return selectedValue;
	}
	public void setText(String text){
		textLabel.setText(text);
	}
	public void setReadOnly(){
		llSimpleCheckbox.setOnClickListener(null);
	}
	/**
	 * Targets the outline layout, so a listener set here replaces the built-in toggle.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		llSimpleCheckbox.setOnClickListener(l);
	}

	/**
	 * Passing null throws when it is unboxed into the primitive field.
	 */
	public void setSelectedValue(Boolean selectedValue) {
		this.selectedValue = selectedValue;
		if(this.selectedValue){
			// The selected icon depends on the current theme read from MyContext, while the
			// unselected icon is the same for every theme.
			if(MyContext.obj().getThemeId()==R.style.LbexTheme){
				imageView.setImageResource(R.drawable._lbex_icon_check_button_select);
			}else{
				imageView.setImageResource(R.drawable.icon_check_button_select);
			}
		}else{
			imageView.setImageResource(R.drawable.icon_check_button_unselect);
		}
	}


}
