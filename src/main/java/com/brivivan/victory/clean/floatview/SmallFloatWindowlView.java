/*
 * A draggable overlay bubble that lives in its own WindowManager window, whose layout parameters
 * are the shared FloatWindowManager.smallWindowParams. setState picks the icon and label or the
 * memory gauge, docks the bubble to the left or right edge based on the saved X position, and
 * resizes the window through updateWidth. Touch handling moves the window with the finger and
 * snaps it to the edge of the half it is released on. A release then either counts as a tap, which
 * reports an event and opens MainActivity, or saves the position to preferences. The static
 * windowWidth and memoryLayoutHeight are shared by every instance and are overwritten on each
 * measure pass or state change.
 */
package com.brivivan.victory.clean.floatview;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivivan.obf.ViewUpdate;
import com.brivivan.obf.FloatWindowManager;
import com.brivivan.obf.EventReporter;
import com.brivivan.obf.OnViewUpdateListener;
import com.brivivan.obf.PrefsUtil;
import com.brivivan.obf.DisplayUtil;
import com.brivivan.obf.ScreenUtil;
import com.brivivan.obf.MemoryManager;
import com.brivivan.victory.clean.R;
import com.brivivan.victory.clean.activity.MainActivity;
import com.brivivan.victory.clean.widget.BSView;
import com.brivivan.victory.clean.widget.WaveView;

import java.util.HashMap;

public class SmallFloatWindowlView extends LinearLayout {


	public final String logTag = SmallFloatWindowlView.class.getName();
	/**
	 * 记录小悬浮窗的宽度
	 */
	public static int windowWidth;
	public RelativeLayout memoryLayout;
	/**
	 * 记录小悬浮窗的高度
	 */
	public static int memoryLayoutHeight;
	/**
	 * Selects which label's layout width is added to windowWidth in onMeasure, updateWidth and
	 * setState; which label is actually visible is set separately by setTextPosition.
	 */
	public boolean useLeftText = false;
	/**
	 * 小浮窗的icon
	 */
	public ImageView iconView;
	public BSView bsView;
	public WaveView waveView;
	public WindowManager windowManager;
    public TextView leftText;
	public View rootView;
    public View leftSpace;
	public Context context;
	/**
	 * 记录当前手指位置在屏幕上的横坐标值
	 */
	public float lastTouchX;
	/**
	 * 记录当前手指位置在屏幕上的纵坐标值
	 */
	public float lastTouchY;
	/**
	 * touch事件downX和downY
	 */
	public float downX,downY;

	public  TextView rightText;
	/**
	 * Five dp in pixels; a release within this straight-line distance of the down point counts as
	 * a tap.
	 */
	public final int touchSlop = DisplayUtil.dpToPx(getContext(), 5.0F);
	/**
	 * Wall-clock time of ACTION_DOWN; a release less than 100 ms later is treated as a tap
	 * whatever the distance.
	 */
	public long touchDownTime;
	/**
	 * Reset to true on every ACTION_DOWN and cleared by every updateLayout call, so it turns false
	 * as soon as the window has moved once.
	 */
	public boolean clickable = true;

	public SmallFloatWindowlView(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	private void initViews() {
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		rootView = LayoutInflater.from(context).inflate(R.layout.view_small_float_window, this);
		memoryLayout = rootView.findViewById(R.id.rl_memory_layout);
		// Both static sizes come from the layout params declared in the XML, so they are fixed
		// design values, not measured sizes; windowWidth starts without any label width.
		memoryLayoutHeight = memoryLayout.getLayoutParams().height;
		windowWidth = memoryLayout.getLayoutParams().width;
		leftSpace = rootView.findViewById(R.id.left_space);
		leftText = rootView.findViewById(R.id.left_text);
		rightText = rootView.findViewById(R.id.right_text);
		iconView = rootView.findViewById(R.id.rbp_icon);
		bsView = rootView.findViewById(R.id.rbp_bsv);
		waveView = rootView.findViewById(R.id.rbp_wv);
        // Starts in the memory-gauge state, which hides the icon and both labels and shows the
        // used-memory percentage.
        setState("NOTICE_TURN_CLEAN_MEMORY_NUMBER");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		FloatWindowManager.onConfigurationChanged(context);
	}


	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int bsWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		int bsHeightMode = MeasureSpec.getMode(heightMeasureSpec);

		int bsWidth = MeasureSpec.getSize(widthMeasureSpec);
		int bsHeight = MeasureSpec.getSize(heightMeasureSpec);
		Log.v(logTag,"宽的模式:"+bsWidthMode);
		Log.v(logTag,"高的模式:"+bsHeightMode);
		Log.v(logTag,"宽的尺寸:"+bsWidth);
		Log.v(logTag,"高的尺寸:"+bsHeight);

		int textWidth = 0;

		// Only a visible label adds width; with both labels GONE, as in the memory-gauge state,
		// the window is exactly the gauge width.
		if(leftText.getVisibility()!=View.GONE||rightText.getVisibility()!=View.GONE) {
			TextView textView = useLeftText?leftText:rightText;
			textWidth = textView.getLayoutParams().width;
		}
		// For example, a gauge width of 60 px plus a label width of 100 px gives a windowWidth of
		// 160.
		windowWidth = memoryLayout.getLayoutParams().width+textWidth;
		Log.v(logTag,"文本的宽度:"+(textWidth)+"控件的宽度："+(bsWidth + textWidth));
		if(bsHeightMode!=MeasureSpec.EXACTLY){
			int bsHeight2 = getPaddingTop() + getPaddingBottom();
			Log.v(logTag,"文本的高度:控件的高度："+bsHeight2);
		}
		// Pushes the recomputed size to the WindowManager on every measure pass; updateWidth
		// repeats the same width calculation itself.
		updateWidth();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				clickable = true;
				touchDownTime = System.currentTimeMillis();
				// Raw screen coordinates are used because the window itself moves, so
				// view-relative coordinates would shift under the finger.
				downX = lastTouchX = event.getRawX();
				downY = lastTouchY = event.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				float moveX = event.getRawX();
				float moveY = event.getRawY();
                float distpX = (lastTouchX-moveX)*(lastTouchX-moveX);
                float distpY = (lastTouchY-moveY)*(lastTouchY-moveY);
				// 计算移动距离，结果未使用
				if(this.clickable && (moveX != lastTouchX || moveY != lastTouchY)) {
					Math.sqrt(distpX + distpY);
				}
					// Moves the window by the finger's change since the previous event, so the
					// bubble follows the finger without jumping to it.
					FloatWindowManager.smallWindowParams.x = (int)(FloatWindowManager.smallWindowParams.x + (moveX - this.lastTouchX));
					FloatWindowManager.smallWindowParams.y = (int)(FloatWindowManager.smallWindowParams.y + (moveY - this.lastTouchY));
					updateLayout();
					// The last point must advance after each move, or the next delta would be
					// applied twice.
					this.lastTouchX = moveX;
					this.lastTouchY = moveY;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				float x = event.getRawX();
				float y = event.getRawY();
				float distX = (downX-x)*(downX-x);
				float distY = (downY-y)*(downY-y);
				// A release on the left half keeps snapX at 0, pinning the window to the left
				// edge.
				float snapX = 0.0F;
				if(x > ScreenUtil.getScreenWidth(this.context) / 2.0F) {
					// Right-edge snap: with a 1080 px screen and a 160 px window, x becomes 920,
					// so the window's right side touches the screen edge.
					snapX = (float)ScreenUtil.getScreenWidth(this.context) - (float)windowWidth;
					if(this.leftText.getVisibility()==GONE&&this.rightText.getVisibility()==GONE){

					}else{
						// When docked right, the label is shown on the left side of the gauge so
						// it stays on screen.
						setTextPosition(true);
					}
				} else {
					if(this.leftText.getVisibility()==GONE&&this.rightText.getVisibility()==GONE){

					}else{
						setTextPosition(false);
					}
				}
				// Only X is snapped; Y keeps the value reached by the last move.
				FloatWindowManager.smallWindowParams.x = (int)snapX;
				// A release counts as a tap if the finger ended within touchSlop of the down point
				// or lifted within 100 ms; for example, a 3 px drift over 300 ms opens the main
				// screen instead of saving a position.
				if((FloatWindowManager.smallWindowParams.x == this.downX && y == this.downY) || Math.sqrt(distX + distY) <= touchSlop || System.currentTimeMillis() - this.touchDownTime < 100L) {
					openMainActivity();
				}
				else{
					// The snapped position is persisted so the next setState docks to the same
					// side.
					PrefsUtil.put(this.getContext(), "FLOAT_ICON_X", FloatWindowManager.smallWindowParams.x);
					PrefsUtil.put(this.getContext(), "FLOAT_ICON_Y", FloatWindowManager.smallWindowParams.y);
					updateLayout();
				}
		}
		// Consumes every event so the rest of the gesture keeps arriving here.
		return true;
	}

	/**
	 * 更新view在WindowManager上的位置。
	 */
	private void updateLayout() {
		// Any position update marks the current gesture as a drag.
		clickable = false;
		// Skips the update while FloatWindowManager holds no small window.
		if (FloatWindowManager.smallWindow != null) {
			windowManager.updateViewLayout(this, FloatWindowManager.smallWindowParams);
		}
	}

	/**
	 * 更新悬浮窗在WindowManager上的大小。
	 */
	private void updateWidth() {
		// Exceptions from updateViewLayout, such as a view not attached to the window manager, are
		// printed rather than thrown, since this also runs from onMeasure.
		try{
			if (FloatWindowManager.smallWindow != null && FloatWindowManager.smallWindowParams != null) {
				int textWidth = 0;

				if(leftText.getVisibility()!=View.GONE||rightText.getVisibility()!=View.GONE) {
					TextView textView = useLeftText?leftText:rightText;
					textWidth = textView.getLayoutParams().width;
				}
				windowWidth = memoryLayout.getLayoutParams().width+textWidth;
				// Height comes from the gauge layout alone; labels only add width.
				FloatWindowManager.smallWindowParams.height = memoryLayout.getLayoutParams().height;
				FloatWindowManager.smallWindowParams.width = windowWidth;
				windowManager.updateViewLayout(this, FloatWindowManager.smallWindowParams);
			}
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * 跳转到主界面
	 */
	private void openMainActivity() {
        try {
            // The icon's tag holds the state string set by setState, so both the report and the
            // launched activity receive the prompt that was tapped.
            String param = (String) iconView.getTag();
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("text",param);
            EventReporter.report(context, 109008, hashMap);
            PrefsUtil.put(context, "float_view_click_time", System.currentTimeMillis());
			FloatWindowManager.getInstance(context).handleClick();
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("param",param);
            intent.putExtra("where","float_view");
            context.startActivity(intent);
        } catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * 刷新数据。
     */
    private void refreshData() {
        // Updates the stored data first, then redraws the windows from it.
        FloatWindowManager.updateData(context);
        FloatWindowManager.updateViews(context);
    }
	/**
	 * Expects one of the NOTICE_TURN_CLEAN_* strings. The defaults set first (icon visible, gauge
	 * hidden, wave at 80%) apply to every state, and only the memory-number case overrides them.
	 * An unknown string keeps those defaults along with the previous image and text.
	 */
	public void setState(String param){
		iconView.setTag(param);
		iconView.setVisibility(View.VISIBLE);
		bsView.setVisibility(View.GONE);
        waveView.setPercent(80.0F);
        waveView.refresh();
        switch (param) {
            case "NOTICE_TURN_CLEAN_MEMORY_NUMBER":
                // Only this state reads live memory usage into the wave and gauge, and it hides
                // both labels so the window shrinks to the gauge width.
                setMemoryPercent(MemoryManager.getInstance().getUsedPercent());
                iconView.setVisibility(View.GONE);
                bsView.setVisibility(View.VISIBLE);
                leftText.setVisibility(View.GONE);
                leftSpace.setVisibility(View.GONE);
                rightText.setVisibility(View.GONE);
                break;
            case "NOTICE_TURN_CLEAN_MEMORY":
                iconView.setImageResource(R.drawable.float_view_store);
                leftText.setText(R.string.float_view_memory);
                rightText.setText(R.string.float_view_memory);
                break;
            case "NOTICE_TURN_CLEAN_QQ":
                iconView.setImageResource(R.drawable.float_view_qq);
                leftText.setText(R.string.float_view_qq);
                rightText.setText(R.string.float_view_qq);
                break;
            case "NOTICE_TURN_CLEAN_WX":
                iconView.setImageResource(R.drawable.float_view_wx);
                leftText.setText(R.string.float_view_wx);
                rightText.setText(R.string.float_view_wx);
                break;
            case "NOTICE_TURN_CLEAN_HOT":
                iconView.setImageResource(R.drawable.float_view_cpu);
                leftText.setText(R.string.float_view_cpu);
                rightText.setText(R.string.float_view_cpu);
                break;
            case "NOTICE_TURN_CLEAN_VIDEO":
                iconView.setImageResource(R.drawable.float_view_video);
                leftText.setText(R.string.float_view_video);
                rightText.setText(R.string.float_view_video);
                break;
            case "NOTICE_TURN_CLEAN_BATTERY":
                iconView.setImageResource(R.drawable.float_view_battery);
                leftText.setText(R.string.float_view_battery);
                rightText.setText(R.string.float_view_battery);
                break;
            case "NOTICE_TURN_CLEAN_LIMIT":
                iconView.setImageResource(R.drawable.float_view_limit);
                leftText.setText(R.string.float_view_limit);
                rightText.setText(R.string.float_view_limit);
                break;
            case "NOTICE_TURN_CLEAN_BUG":
                iconView.setImageResource(R.drawable.float_view_bug);
                leftText.setText(R.string.float_view_bug);
                rightText.setText(R.string.float_view_bug);
                break;
        }
		// The side is chosen from the saved X, not the current one: a saved X above half the
		// screen width docks the window on the right.
		int screenWidth = ScreenUtil.getScreenWidth(context);
		int savedX = PrefsUtil.getInt(context, "FLOAT_ICON_X", 0);
		int widthSize = 0;
		if(savedX > screenWidth / 2){
			// The memory-number state keeps both labels hidden, so setTextPosition is skipped for
			// it.
			if(!param.equals("NOTICE_TURN_CLEAN_MEMORY_NUMBER")){
				setTextPosition(true);
			}
			if(this.leftText.getVisibility()==GONE&&this.rightText.getVisibility()==GONE){

			}else{
				TextView textView = useLeftText?leftText:rightText;
				widthSize = textView.getLayoutParams().width;
			}
			windowWidth = memoryLayout.getLayoutParams().width + widthSize;
			// Right-aligns the window using the width that now includes the label chosen above.
			float x = screenWidth- windowWidth;
			// Guarded because smallWindowParams can be null here; windowWidth is still updated for
			// later use.
			if(FloatWindowManager.smallWindowParams!=null){
				FloatWindowManager.smallWindowParams.x = (int)x;
			}
		}else{
			if(!param.equals("NOTICE_TURN_CLEAN_MEMORY_NUMBER")){
				setTextPosition(false);
			}
			if(this.leftText.getVisibility()==GONE&&this.rightText.getVisibility()==GONE){

			}else{
				TextView textView = useLeftText?leftText:rightText;
				 widthSize = textView.getLayoutParams().width;
			}
			windowWidth = memoryLayout.getLayoutParams().width + widthSize;
			if(FloatWindowManager.smallWindowParams != null){
				FloatWindowManager.smallWindowParams.x = 0;
			}
		}
		// Applies the new size to the window; updateWidth recomputes the same width from the
		// layout params.
		updateWidth();
	}


	/**
	 * true shows leftText with its spacer and hides rightText, which is used when docked right;
	 * false shows only rightText.
	 */
	public void setTextPosition(boolean leftText){
		leftSpace.setVisibility(leftText?VISIBLE:GONE);
		this.leftText.setVisibility(leftText?VISIBLE:GONE);
		rightText.setVisibility(leftText?GONE:VISIBLE);
	}


    /**
     * Feeds the same percentage to both the wave and the gauge; the gauge's update listener only
     * logs.
     */
    public void setMemoryPercent(int percent) {
        waveView.setPercent(percent);
        waveView.refresh();
        bsView.showPercent(percent, false, new OnViewUpdateListener() {
            @Override
            public void onViewUpdate(ViewUpdate update) {
                Log.d(logTag, "ViewHeight:");
            }
        });

    }
}
