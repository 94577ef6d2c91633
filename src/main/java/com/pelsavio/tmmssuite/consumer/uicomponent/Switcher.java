/*
 * Draws an on/off switch as a LinearLayout whose background is the track drawable and whose single
 * child ImageView is the thumb. The constructor reads the drawables from styled attributes and
 * sizes thumb and track from their bitmaps; onLayout later replaces those widths with measured
 * ones. setChecked moves the thumb through setCurrentPos by setting its left offset to 0 or to
 * trackWidth - thumbWidth, and onLayout places the thumb at that offset. A completed touch toggles
 * the state and reports it to the listener, while changeEnabled blocks touches and setCanChange
 * and setChangeStatus restyle the disabled look.
 */
package com.pelsavio.tmmssuite.consumer.uicomponent;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelsavio.tmmspersonal.apac.R;

/**
 * The UI Component Switcher.
 *
 */
public class Switcher extends LinearLayout {
    
    public interface OnCheckedChangeListener {
        /**
         * @param buttonView The button view whose state has changed.
         * @param isChecked The new state of the button.
         */
        void onCheckedChanged(View buttonView, boolean isChecked);
    }

    private ImageView thumb = null;

    private int thumbWidth;
    
    private int trackWidth;

    private int thumbNormalRes = -1;

    private int thumbHoldRes = -1;

    private int thumbOffRes = -1;

    private int trackOnRes = -1;
    
    private int trackOffRes = -1;

    private OnCheckedChangeListener listener = null;

    /**
     * Thumb's left edge in pixels from the track's left edge, kept within 0..trackWidth -
     * thumbWidth by setCurrentPos and read by onLayout.
     */
    private int thumbOffset = 0;

    /**
     * Overwritten in the constructor by the styled attribute, which falls back to false.
     */
    private boolean checked = true;

    private boolean changeEnabled = true;

    private boolean moved = false;

    public Switcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read by index from R.styleable.Switcher. Each getResourceId falls
        // back to a built-in drawable when its attribute is unset.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Switcher);
        checked = a.getBoolean(0, false);
        thumbNormalRes = a.getResourceId(3, R.drawable.btn_switch_normal);
        thumbHoldRes = a.getResourceId(2, R.drawable.btn_switch_hold);
        trackOnRes = a.getResourceId(1, R.drawable.btn_switch_bg_on);
        trackOffRes = a.getResourceId(4, R.drawable.btn_switch_bg_off);
        a.recycle();
        thumb = new ImageView(context);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        linearParams.gravity = Gravity.LEFT;
        
        // Decoding the bitmaps gives usable widths before the first layout, so the setChecked call
        // below can place the thumb; onLayout later overwrites both with measured widths.
        thumbWidth = BitmapFactory.decodeResource(getResources(), thumbNormalRes).getWidth();
        trackWidth = BitmapFactory.decodeResource(getResources(), trackOnRes).getWidth();

        setBackgroundResource(checked ? trackOnRes : trackOffRes);
        thumb.setBackgroundResource(thumbNormalRes);
        addView(thumb, linearParams);
        // Comes after addView because setChecked sets the thumb's layout params and background.
        setChecked(checked);
        setOrientation(LinearLayout.VERTICAL);
        setClickable(true);
    }

    /**
     * Clamps x into the track: with trackWidth 120 and thumbWidth 50, x = -5 gives 0, x = 90 gives
     * 70 and x = 30 stays 30. The margin mirrors the offset in the layout params, and
     * requestLayout makes onLayout run again with the new thumbOffset.
     */
    private void setCurrentPos(float x) {
        if (x <= 0) {
            thumbOffset = 0;
        } else if (x >= (trackWidth - thumbWidth)) {
            thumbOffset = trackWidth - thumbWidth;
        } else {
            thumbOffset = (int) x;
        }
        
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        linearParams.gravity = Gravity.LEFT;
        linearParams.setMargins(thumbOffset, 0, 0, 0);
        thumb.setLayoutParams(linearParams);
        requestLayout();
    }

    private void setHold(boolean isHold) {
        thumb.setBackgroundResource(isHold ? thumbHoldRes : thumbNormalRes);
        invalidate();
    }
    
    public void setOnCheckedChangeListener(OnCheckedChangeListener l) {
        listener = l;
    }
    
    public boolean isChecked() {
        return checked;
    }
    
    /**
     * Returns 0 until the thumb has been laid out, since a view's width is 0 before its first
     * layout.
     */
    public int getControllerWidth() {
        if (thumb != null) {
            return thumb.getWidth();
        }
        return 0;
    }
    
    /**
     * Every child is placed at thumbOffset from this view's left edge with its measured size. The
     * parent bounds left/top/right/bottom are not used.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Refreshes both widths from the measure pass, so the next setChecked uses the real track
        // and thumb sizes rather than the bitmap widths.
        trackWidth = getMeasuredWidth();
        thumbWidth = thumb.getMeasuredWidth();
        
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            child.layout(thumbOffset, 0, thumbOffset + thumbWidth, thumb.getMeasuredHeight());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        getParent();
        // Returning false on the down event means the rest of the gesture is not delivered to this
        // view, so no toggle happens while disabled.
        if (!changeEnabled) {
            return false;
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            moved = false;
            setHold(true);
            break;
        case MotionEvent.ACTION_CANCEL:
            setHold(false);
            break;
        // Toggles on every up event, wherever the finger lifts; setChecked also puts back the
        // normal thumb, ending the hold look set on down. The listener receives the new state. A
        // cancel only releases the hold and leaves the state unchanged.
        case MotionEvent.ACTION_UP:
            setChecked(!checked);
            if (listener != null) {
                listener.onCheckedChanged(this, checked);
            }
            break;
        default:
            break;
        }
        // Consuming each event keeps the gesture coming to this view, so the up event arrives.
        return true;
    }
    
    /**
     * Disabling shows the off track without changing checked; enabling leaves the background as it
     * is until the next setChecked.
     */
    public void setCanChange(boolean canChange) {
        changeEnabled = canChange;
        if (!canChange) {
            setBackgroundResource(trackOffRes);
        }
        invalidate();
    }
    
    /**
     * Unlike setCanChange, disabling keeps the track matching the state and shows the hold thumb
     * when checked.
     */
    public void setChangeStatus(boolean canChange) {
        changeEnabled = canChange;
        if (!canChange) {
            int resource = -1;
            if (checked) {
                thumb.setBackgroundResource(thumbHoldRes);
                resource = trackOnRes;
            } else {
                thumb.setBackgroundResource(thumbNormalRes);
                resource = trackOffRes;
            }
            setBackgroundResource(resource);
        }
        invalidate();
    }

    /**
     * Does not call the listener, so only touch toggles are reported. With trackWidth 120 and
     * thumbWidth 50, true puts the thumb at 70 and false puts it at 0.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        setBackgroundResource(checked ? trackOnRes : trackOffRes);
        thumb.setBackgroundResource(thumbNormalRes);
        thumbOffset = checked ? trackWidth - thumbWidth : 0;
        setCurrentPos(thumbOffset);
        invalidate();
    }
}
