/*
 * Extends the platform edit box with a clear icon on the right, labels painted inside its left
 * padding, an optional underline, min and max clamping of numbers when focus is lost, and links to
 * other views. The attributes read in init set the labels, limits, editability and icon, and the
 * box listens to its own focus and text changes. While the box is focused, each edit shows or
 * hides the icon, posts a message to an optional handler and sets a linked checkbox. After any
 * edit, a linked partner box is set either to a percentage of this value or is moved by the change
 * in this value.
 */
package com.ralledor.android56.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.Toast;

import com.ralledor.android56.MsgTypes;
import com.ralledor.android56.MyContext;
import com.ralledor.android56.R;
import com.ralledor.android56.util.CommonHelper;
import com.ralledor.android56.util.StringHelper;

/**
 * 自定义组件，能显示带下划线的标签，多行或单行输入框，具备清除文字功能
 */
public class ClearEditText extends EditText implements View.OnFocusChangeListener,
		TextWatcher {

	/** 设置左侧的补白 */
	private static final int LABEL_PADDING_LEFT_DEFAULT = 10;
	/** 设置右侧的补白 */
	private static final int LABEL_PADDING_RIGHT_DEFAULT = 10;
	/**重要程度两个label的基线高度差*/
	private static final int MUST_BASE_DIFFENCE=3;
	
	/**
	 * Shown in the right compound drawable slot while visible, and removed from that slot while
	 * hidden.
	 */
	private Drawable mClearDrawable;
	/**
	 * Mirrors the current focus; onTextChanged ignores edits made while it is false, such as
	 * setText calls from code on an unfocused box.
	 */
	private boolean hasFoucs;
	/**关联的伙伴控件（合计金额） **/
	private ClearEditText cetSumAmt;
	/**对伙伴控件的百分比处理 **/
	private double percentValue;
	/**原始金额值 **/
	private String beforeChangeText;
	/**运算方式 (1 按百分比，2 按百分比且不低于最小手续费) **/
	private int formula_mode =1;
	/**重要程度两个label的画布高度*/
	private float 	mustLabelBaseLine=0;
	/**
	 * Both baselines are computed in the first onDraw and then cached; 0 means not yet computed.
	 */
	private float	fieldLabelBaseLine=0;
	/**
	 * Width of the must label text, or 0 when there is none; it shifts the field label right and
	 * adds to the left padding.
	 */
	private float 	mustLabelWidth=0;

	//重要程度点必填系
	private String 	mustLabel=null;
	private String 	fieldLabel=null;
	//赋与最大值最小值的常量
	private int		minValue=-1;
	/**
	 * -1 for either limit means no limit; ValidNumberValue checks the limits only for number input
	 * types.
	 */
	private int		maxValue=-1;	
	//画布笔迹
	private Paint	mustLabelPaint=null;
	private Paint	fieldLabelPaint=null;
	/**
	 * Created only in super mode; null means no underline is drawn.
	 */
	private Paint	bottomLinePaint=null;
	/**
	 * False removes the key listener so nothing can be typed, and it also keeps the clear icon
	 * from showing.
	 */
	private Boolean focusable = true;
	private Boolean showDeleteFlag = true;
	
	public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context,attrs);
		// Reset after init, so a new box starts in the sum mode of afterTextChanged until
		// setSumAmt gives a percentage.
		percentValue = 0;
	}
	public ClearEditText(Context context) {
		this(context, null);
	}
	public ClearEditText(Context context, AttributeSet attrs) {
		// Passing the platform edit text style keeps the normal edit box look when the view is
		// inflated from XML.
		this(context, attrs, android.R.attr.editTextStyle);//默认的editbox样式
	}
	private void init(Context context,AttributeSet attrs) {

		//将默认的字符加上，塞到自己放的数组里去，不过假如android上下文文件中有，就替换它的
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.clearEditText);
		boolean superMode = ta.getBoolean(R.styleable.clearEditText_superMode,false);
		mustLabel = ta.getString(R.styleable.clearEditText_mustLabel);
		fieldLabel = ta.getString(R.styleable.clearEditText_fieldLabel);
		minValue = ta.getInt(R.styleable.clearEditText_minValue, -1);
		maxValue = ta.getInt(R.styleable.clearEditText_maxValue, -1);

		focusable = ta.getBoolean(R.styleable.clearEditText_editable, true);
		showDeleteFlag = ta.getBoolean(R.styleable.clearEditText_showDelete, true);

		ta.recycle();
        //是否可获取焦点
		if(!focusable) {
			// Without a key listener the box takes no typed input, but code can still set its
			// text.
			this.setKeyListener(null);
		}

        //初始化超级模式带下划线
        if(superMode) {
            bottomLinePaint=new Paint();
            bottomLinePaint.setStyle(Paint.Style.STROKE);
            // Two dp stroke, converted to pixels for this screen's density.
            bottomLinePaint.setStrokeWidth(CommonHelper.dp2px(context, 2.0F));
            bottomLinePaint.setColor(context.getResources().getColor(R.color.image_gray));
        }

        //初始化必填字段label，就是设置标示画笔，还有宽度等
		//增加了一个非必要标签的画笔
		if(fieldLabel!=null)
		{
			// The must label is set up, and later drawn, only when a field label also exists.
			if(mustLabel!=null)
			{
				mustLabelPaint=new Paint();
				mustLabelPaint.setTypeface(Typeface.DEFAULT);
				mustLabelPaint.setTextSize(this.getTextSize());
				mustLabelPaint.setColor(this.getResources().getColor(R.color.standard_editbox_must_label));
				mustLabelPaint.setAntiAlias(true);
				mustLabelWidth=mustLabelPaint.measureText(mustLabel);
			}
			fieldLabelPaint=new Paint();
			fieldLabelPaint.setTypeface(Typeface.DEFAULT);
			fieldLabelPaint.setTextSize(this.getTextSize());
			fieldLabelPaint.setColor(this.getResources().getColor(R.color.standard_editbox_label));
			fieldLabelPaint.setAntiAlias(true);
			float fieldLabelWidth=fieldLabelPaint.measureText(fieldLabel);
			// The left padding reserves room for both labels plus 10 on each side, so typed text
			// starts after them; e.g. labels 40 and 60 wide give 120. This call also sets the top,
			// right and bottom padding to 0.
			this.setPadding((int)(mustLabelWidth+fieldLabelWidth)+LABEL_PADDING_LEFT_DEFAULT+LABEL_PADDING_RIGHT_DEFAULT, 0, 0, 0);
		}

		//获取EditText的DrawableRight,假如没有设置我们就使用默认的图标
		mClearDrawable = getCompoundDrawables()[2];
		if (mClearDrawable == null) {
			mClearDrawable = getResources().getDrawable(R.drawable.selector_editbox_delete);
		}
		// Bounds must be set here because setCompoundDrawables uses each drawable's bounds as
		// given.
		mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
		//默认设置隐藏图标
		setClearIconVisible(false);
		//设置焦点改变的监听
		setOnFocusChangeListener(this);
		//设置输入框里面内容发生改变的监听
		addTextChangedListener(this);

	}
	/*
	 *  自定义控件 与之匹配的
	 *  点对点的处理事件  将需要的对象传输过来
	 * */
	public void setSumAmt(ClearEditText et)
	{	
		this.cetSumAmt = et;	
		// A percentage of 0 selects the sum mode in afterTextChanged.
		this.percentValue = 0;
	}
	/* 传输有百分比的对象
	 */
	public void  setSumAmt(ClearEditText et,double percentValue)
	{
		this.cetSumAmt = et;
		// A positive percentage selects percent mode; the formula mode keeps its current value, 1
		// unless set earlier.
		this.percentValue = percentValue;

	}
	//用运算方式控住对 伙伴金额处理
	public void  setSumAmt(ClearEditText et,double percentValue,int formulaMode)
	{
		this.cetSumAmt = et;
		this.percentValue = percentValue;
		this.formula_mode = formulaMode;
	}
	/**
	 * 接收值变化事件的handler
	 */
	private Handler valueChangeHandler;
	/**
	 * The handler receives EDIT_TEXT_VALUE_CHANGE messages from onTextChanged.
	 */
	public void setHandler(Handler handler) {
		this.valueChangeHandler = handler;
	}
	/**
	 * 设置控件为只读模式
	 */
	public void setReadOnly() {
		// Blocks typing and any later clear icon; an icon already showing stays until the next
		// hide.
		focusable = false;
		this.setKeyListener(null);
		this.showDeleteFlag = false;
	}
	/**
	 * 进行画图的过程
	 */
	protected void onDraw(Canvas canvas) {

        //画标签
        if(fieldLabel!=null)
        {
            // The measured height is known by the first draw, so the baseline is computed here
            // rather than in init.
            if(fieldLabelBaseLine==0)
            {
                Paint.FontMetrics fm=fieldLabelPaint.getFontMetrics();
                // Centers the text vertically as half the height plus half the font height, less
                // the descent; e.g. height 100, top -30 and bottom 8 give 50 + 19 - 8 = 61.
                fieldLabelBaseLine = ((this.getMeasuredHeight()/2)+(fm.bottom-fm.top)/2-fm.bottom);
            }
            if(mustLabel!=null)
            {
                if(mustLabelBaseLine==0)
                {
                    Paint.FontMetrics fm=mustLabelPaint.getFontMetrics();
                    mustLabelBaseLine = ((this.getMeasuredHeight()/2)+(fm.bottom-fm.top)/2-fm.bottom);
                }
                // Adding scrollX keeps the label fixed at the left edge while the text scrolls
                // sideways; the must label sits 3 pixels below its centered baseline.
                canvas.drawText(mustLabel, 0+this.getScrollX()+LABEL_PADDING_LEFT_DEFAULT, mustLabelBaseLine+MUST_BASE_DIFFENCE, mustLabelPaint);
            }

            // The field label starts right after the must label's width.
            canvas.drawText(fieldLabel, mustLabelWidth+LABEL_PADDING_LEFT_DEFAULT+this.getScrollX(), fieldLabelBaseLine, fieldLabelPaint);
        }
        //画下划线
        if(bottomLinePaint!=null) {
            canvas.drawLine(0, this.getHeight(), this.getWidth(), this.getHeight(), bottomLinePaint);
        }
		// Labels and the underline are painted first, so the text and drawables drawn by the
		// superclass appear over them.
		super.onDraw(canvas);
	}

	/**
	 *  点击清除图标时清空文字
	 */

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_UP) {
			// init takes over the right slot for the clear icon, so a tap counts only while that
			// slot is set.
			if (getCompoundDrawables()[2] != null) {
				// The icon occupies the strip between the width minus the total right padding,
				// which includes the drawable, and the width minus the plain right padding.
				boolean touchable = event.getX() > (getWidth() - getTotalPaddingRight())
						&& (event.getX() < ((getWidth() - getPaddingRight())));

				if (touchable) {
					// Clearing the text runs this box's text watcher, which hides the icon and
					// updates any linked views.
					this.setText("");
				}
			}
		}
		// The event still goes to the superclass, so the usual cursor and focus handling runs as
		// well.
		return super.onTouchEvent(event);
	}

	/**
	 * 当ClearEditText焦点发生变化的时候，判断里面字符串长度设置清除图标的显示与隐藏
	 */
	public void onFocusChange(View v, boolean hasFocus) {
		this.hasFoucs = hasFocus;
		if (hasFocus) {
			setClearIconVisible(getText().length() > 0);
		} else {
			setClearIconVisible(false);
			// The number is clamped after the icon is hidden, using the text as it was at focus
			// loss.
			ValidNumberValue(getText().toString());
		}
	}

	/**
	 * 设置清除图标的显示与隐藏，调用setCompoundDrawables为EditText绘制上去
	 */
	protected void setClearIconVisible(boolean visible) {
		// A request to show is ignored for read-only boxes or when delete is turned off; hiding
		// always goes through.
		if(visible && (!focusable || !showDeleteFlag)) {
			//如果不可编辑的框，或者配置要求不显示
		} else {
			Drawable right = visible ? mClearDrawable : null;
			// Keeps the other three drawables and swaps only the right one.
			setCompoundDrawables(getCompoundDrawables()[0],
					getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
		}
	}
	/**
	 *  联系自己写的另外一个自定义组件，用于和它连接进行设计
	 */
	private CustomSimpleCheckbox customSimpleCheckbox;
	public void relationWithOtherView(CustomSimpleCheckbox customSimpleCheckbox) {
		this.customSimpleCheckbox = customSimpleCheckbox;
	}
	/**
	 * 当输入框里面内容发生变化的时候回调的方法
	 */
	public void onTextChanged(CharSequence s, int start, int count, int after) {

		//有焦点时才处理
		if (hasFoucs) {
            //根据s的长度来判断是否显示删除图标
			setClearIconVisible(s.length() > 0);
			//发送值变化事件
			if (this.valueChangeHandler != null) {
				Message msg = new Message();
				// The view id lets one handler tell several boxes apart; obj is the text passed to
				// the callback.
				msg.arg1 = this.getId();
				msg.what = MsgTypes.EDIT_TEXT_VALUE_CHANGE;
				msg.obj = s;
				this.valueChangeHandler.sendMessage(msg);
			}
			//设置状态
			if (this.customSimpleCheckbox != null) {
				// The checkbox follows the text: selected when there is any text, cleared when it
				// is empty.
				if(s.length()>=1) {
					this.customSimpleCheckbox.setSelectedValue(true);
				}
				if(s.length()<1) {
					this.customSimpleCheckbox.setSelectedValue(false);
				}
			}
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
		// The old text is kept only when a partner is linked, for the sum mode difference in
		// afterTextChanged.
		if(this.cetSumAmt != null)
			this.beforeChangeText = s.toString();
	}
	/**
	 *  伙伴控件的关联
	 */
	public void afterTextChanged(Editable s) {
		if(this.cetSumAmt != null)
		{	
			// In percent mode the partner gets this value times the percentage; e.g. "200" at 0.05
			// gives "10.0". Empty text, a lone sign or a lone point counts as 0.
			if(percentValue > 0)
			{
				double dValue =0;
				String afterChangeText = s.toString();
				if(!StringHelper.IsNullOrEmpty(afterChangeText) && !afterChangeText.matches("-?\\.?"))
					dValue = Double.parseDouble(s.toString());
				
				dValue = dValue * percentValue;
				
				// Mode 2 raises the result to the agent_min_amt attribute of the app context:
				// "200" at 0.05 with a minimum of 15 gives "15.0". Empty text empties the partner,
				// and when the attribute is absent mode 2 sets nothing.
				if(formula_mode==2 && (MyContext.obj().getAttr("agent_min_amt") != null)){
                    //与最小的手续费的对比
                    double min_Poundage = Double.parseDouble(MyContext.obj().getAttr("agent_min_amt").toString());
                    if(StringHelper.IsNullOrEmpty(afterChangeText)){
                        this.cetSumAmt.setText("");
                    }else if(Double.compare(dValue, min_Poundage)==-1){
                        this.cetSumAmt.setText(String.valueOf(min_Poundage));
                    }else if(Double.compare(dValue,min_Poundage)==1 || Double.compare(dValue,min_Poundage)==0){
                        this.cetSumAmt.setText(String.valueOf(dValue));
                    }
                }
				
				// Mode 1 always writes the product, so empty text gives "0.0".
				if(formula_mode==1) this.cetSumAmt.setText(String.valueOf(dValue));
			}
			else
			{
				// For example, partner 100, old text "30" and new text "45" give 115.0. An empty
				// partner is left alone. All three texts must parse as doubles; a lone sign or
				// decimal point, typed before the digits, counts as 0.
				double dValue =0,dbefore=0;
				String afterChangeText = s.toString();
				if(!StringHelper.IsNullOrEmpty(afterChangeText) && !afterChangeText.matches("-?\\.?"))
					dValue = Double.parseDouble(s.toString());
				if(!StringHelper.IsNullOrEmpty(beforeChangeText) && !beforeChangeText.matches("-?\\.?"))
					dbefore = Double.parseDouble(beforeChangeText);
				
				if(!StringHelper.IsNullOrEmpty(cetSumAmt.getText().toString()))
				{
					double dSumOrg = Double.parseDouble(cetSumAmt.getText().toString());
					dSumOrg = dSumOrg + (dValue - dbefore);	
					this.cetSumAmt.setText(String.valueOf(dSumOrg));
				}
			}
		}
	}
	
	/**
	 *  可以在编辑框失去焦点的时候进行判断有没有满足 数
	 * 
	 */
	private void ValidNumberValue(String strNumber)
	{
		// Only exact plain integer or plain decimal input types are clamped; other flags, such as
		// signed, skip the check.
		if(this.getInputType() == InputType.TYPE_CLASS_NUMBER || this.getInputType() == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL))
		{
			if(!StringHelper.IsNullOrEmpty(strNumber) && !strNumber.matches("-?\\.?"))
			{
				double dNumber = Double.parseDouble(strNumber);
				if(minValue != -1 && dNumber < minValue)
				{
					// E.g. a minimum of 10 turns "7.5" into "10"; the cursor moves to the end and
					// a long toast names the limit. This setText also runs afterTextChanged, so a
					// linked partner is updated too.
					strNumber = String.valueOf(minValue);
					
				    setText(strNumber);
				    setSelection(strNumber.length());
				    
				    Toast.makeText(getContext(), String.format("当前数值已小于最小值“%d”限制，自动设置为最小值。",minValue), Toast.LENGTH_LONG).show();
				}
				else if(maxValue != -1 && dNumber > maxValue)
				{
					// Same as the minimum case; e.g. a maximum of 100 turns "150" into "100".
					strNumber = String.valueOf(maxValue);
					
					setText(strNumber);
				    setSelection(strNumber.length());
				    
					Toast.makeText(getContext(), String.format("当前数值已大于最大值“%d”限制，自动设置为最大值。", maxValue), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

    public void setShakeAnimation(){
        // Attaches a five-cycle shake to this view.
        this.setAnimation(shakeAnimation(5));
    }

    /**
     * 强烈的震动效果。晃动的次数为counts
     * @param counts 震动次数
     */
    public static Animation shakeAnimation(int counts) {
        // Moves 0 to 10 pixels sideways; CycleInterpolator repeats the motion counts times within
        // the 1000 ms.
        Animation translateAnimation = new TranslateAnimation(0, 10, 0, 0);
        translateAnimation.setInterpolator(new CycleInterpolator(counts));
        translateAnimation.setDuration(1000);

        return translateAnimation;
    }
}
