/*
 * Builds a labelled input from an inflated layout: a required-marker text, a caption, an EditText
 * and an icon, set up from attributes in the clearEditText styleable. The constructor reads every
 * attribute once and applies the caption, hint, default text, editability, keyboard type and icon
 * in that order. After that, the setters change the text, icon or edit state at runtime.
 * setOnClickListener is redirected to the icon, so a listener passed to this view gets taps on the
 * icon only. setHandler installs a focus listener and a text watcher that share the
 * mainTextHasFocus flag, so change messages are posted only while the EditText has focus.
 */
package com.ralledor.android56.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralledor.android56.MsgTypes;
import com.ralledor.android56.R;
import com.ralledor.android56.util.DatetimeHelper;
import com.ralledor.android56.util.StringHelper;

import java.util.Date;

public class CustomLabelEditView extends RelativeLayout {

	/**
	 * Caption view; the constructor appends a full-width colon to the fieldLabel attribute before
	 * showing it.
	 */
	private TextView textLabel;
	/**
	 * The input that holds the value; getText, setText, setInputType and the setHandler listeners
	 * all act on it.
	 */
	private EditText textMain;
	private ImageView imageView; 
	/**
	 * Set from the editable attribute, which defaults to true; when it is false, the constructor
	 * removes the EditText's key listener so that typing has no effect.
	 */
	private Boolean focusable = true;
	
	public CustomLabelEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as the root attaches the layout's children to this RelativeLayout,
		// and the lookups below need the ids tv_must, tv_label, ed_order_no and iv_icon in that
		// layout.
		View layout = inflater.inflate(R.layout.lb_custom_label_editview, this);
		TextView mustLabel = (TextView)layout.findViewById(R.id.tv_must);
		textLabel = (TextView)layout.findViewById(R.id.tv_label);
		textMain = (EditText)layout.findViewById(R.id.ed_order_no);
		imageView = (ImageView)layout.findViewById(R.id.iv_icon);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.clearEditText);
        String mustValue = a.getString(R.styleable.clearEditText_mustLabel);
        String fieldLabel = a.getString(R.styleable.clearEditText_fieldLabel);
        String hint = a.getString(R.styleable.clearEditText_hint);
        Drawable iconDrawable = a.getDrawable(R.styleable.clearEditText_icon);
        String inputType = a.getString(R.styleable.clearEditText_inputType);
        String defaultValue = a.getString(R.styleable.clearEditText_defaultValue);
        focusable = a.getBoolean(R.styleable.clearEditText_editable, true);
        // The TypedArray is recycled after the last read; the values stay in the local variables
        // used below.
        a.recycle();
        //必填标记
        if(mustValue==null){
        	mustValue="";
        }

        // A missing mustLabel attribute becomes an empty string, so the marker view is blanked
        // rather than keeping its layout text.
        mustLabel.setText(mustValue);
        //标题
        if(fieldLabel!=null){
        	textLabel.setText(fieldLabel+"：");
        }
        //输入提示
        if(hint!=null){
        	textMain.setHint(hint);
        }
        //默认值
        if(defaultValue!=null){
        	// Two keywords are matched case-sensitively: date fills in the current date as
        	// yyyy-MM-dd, and time fills in the current date and time as yyyy-MM-dd HH:mm; any
        	// other string is shown as it is.
        	if(defaultValue.equals("date")){
        		textMain.setText(DatetimeHelper.FormatDatetime("yyyy-MM-dd", new Date()));
        	}else if(defaultValue.equals("time")){
        		textMain.setText(DatetimeHelper.FormatDatetime("yyyy-MM-dd HH:mm", new Date()));
        	}else{
        		textMain.setText(defaultValue);
        	}
        }
        //是否可以编辑
        if(!focusable){
        	textMain.setKeyListener(null);
        }
        //键盘类型
        if(!StringHelper.IsNullOrEmpty(inputType)){
        	// This runs after the editability step; a missing or empty inputType leaves the
        	// layout's keyboard type in place.
        	setInputType(inputType);
        }
        //图标按钮
    	if(iconDrawable!=null){
    		imageView.setImageDrawable(iconDrawable);
    	}
	}
	
	/**
	 * Returns the current contents as a new String; an empty field gives an empty string.
	 */
	public String getText(){
		return textMain.getText().toString();
	}
	public void setText(String text){
		if(text==null){
			text = "";
		}
		textMain.setText(text);
		// Puts the cursor after the last character, so "abc" places it at index 3; null was
		// already turned into an empty string, so length() gets a non-null value.
		textMain.setSelection(text.length());//设置光标，默认在末尾
	}
	public void setIcon(Drawable icon){
		imageView.setImageDrawable(icon);
	}
	/**
	 * Routes the listener to the icon, so a caller attaching a click handler to this view gets
	 * taps on the icon, not on the caption or the input.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		imageView.setOnClickListener(l);
	}
	/**
	 * Key input stays disabled afterwards, and the icon stops responding until setOnClickListener
	 * is called again.
	 */
	public void setReadOnly(){
		focusable = false;
		textMain.setKeyListener(null);
		imageView.setOnClickListener(null);
	}
	//隐藏图标按钮
	public void clearPic(){
		imageView.setVisibility(View.GONE);
	}
	
	//显示图标按钮
	public void showPic(){
		imageView.setVisibility(View.VISIBLE);
	}

	/**
	 * Written by the focus listener and read by the text watcher, both installed in setHandler; it
	 * stays false until setHandler has been called and the input gains focus.
	 */
	private boolean mainTextHasFocus = false;
	/**
	 * Each call adds another text watcher, so calling this twice makes every edit send two
	 * messages, while the focus listener is replaced rather than added.
	 */
	public void setHandler(final Handler handler) {
		textMain.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				mainTextHasFocus = hasFocus;
			}
		});
		textMain.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Only edits made while the EditText has focus are reported, so setText calls made
				// from code while it is unfocused send no message.
				if(mainTextHasFocus){
					//发送输入改变时事件
					Message msg = new Message();
					// arg1 carries the inner EditText's id from the layout, not this view's id,
					// and obj is the CharSequence passed to the watcher.
					msg.arg1 = textMain.getId();
					msg.what = MsgTypes.EDIT_TEXT_VALUE_CHANGE;
					msg.obj = s;
					handler.sendMessage(msg);
				}
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	/**
	 * Maps XML-style names to InputType values. Matching is case-sensitive, and an unknown name
	 * leaves the current input type unchanged.
	 */
	public void setInputType(String inputType){
		// inputType must not be null; the constructor only calls this for a non-empty attribute.
		// Each branch replaces the whole type, so textPassword gives TYPE_CLASS_TEXT |
		// TYPE_TEXT_VARIATION_PASSWORD in place of any earlier flags.
		if(inputType.equals("none")){
			textMain.setInputType(InputType.TYPE_NULL);
		}else if (inputType.equals("text")){
			textMain.setInputType(InputType.TYPE_CLASS_TEXT);
		}else if (inputType.equals("textCapCharacters")){
			textMain.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		}else if (inputType.equals("textCapWords")){
			textMain.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		}else if (inputType.equals("textCapSentences")){
			textMain.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		}else if (inputType.equals("textAutoCorrect")){
			textMain.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
		}else if (inputType.equals("textAutoComplete")){
			textMain.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		}else if (inputType.equals("textMultiLine")){
			textMain.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		}else if (inputType.equals("textImeMultiLine")){
			textMain.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
		}else if (inputType.equals("textNoSuggestions")){
			textMain.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		}else if (inputType.equals("textUri")){
			textMain.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		}else if (inputType.equals("textEmailAddress")){
			textMain.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}else if (inputType.equals("textEmailSubject")){
			textMain.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT);
		}else if (inputType.equals("textShortMessage")){
			textMain.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
		}else if (inputType.equals("textLongMessage")){
			textMain.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE);
		}else if (inputType.equals("textPersonName")){
			textMain.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		}else if (inputType.equals("textPostalAddress")){
			textMain.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
		}else if (inputType.equals("textPassword")){
			textMain.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}else if (inputType.equals("textVisiblePassword")){
			textMain.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}else if (inputType.equals("textWebEditText")){
			textMain.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);
		}else if (inputType.equals("textFilter")){
			textMain.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER);
		}else if (inputType.equals("textPhonetic")){
			textMain.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PHONETIC);
		}else if (inputType.equals("textWebEmailAddress")){
			textMain.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
		}else if (inputType.equals("textWebPassword")){
			textMain.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD);
		}else if (inputType.equals("number")){
			textMain.setInputType(InputType.TYPE_CLASS_NUMBER);
		}else if (inputType.equals("numberSigned")){
			textMain.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		}else if (inputType.equals("numberDecimal")){
			textMain.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}else if (inputType.equals("numberPassword")){
			textMain.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		}else if (inputType.equals("phone")){
			textMain.setInputType(InputType.TYPE_CLASS_PHONE);
		}else if (inputType.equals("datetime")){
			textMain.setInputType(InputType.TYPE_CLASS_DATETIME);
		}else if (inputType.equals("date")){
			textMain.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
		}else if (inputType.equals("time")){
			textMain.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
		}
	}

}
