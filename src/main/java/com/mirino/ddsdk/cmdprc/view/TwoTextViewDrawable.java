package com.mirino.ddsdk.cmdprc.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * The recharge amount spinner: an amount field, editable for a typed amount, followed by an icon
 * from android:src in the layout.
 */
public class TwoTextViewDrawable extends LinearLayout {
    public EditText et_quantity;

    public TwoTextViewDrawable(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.src});
        et_quantity = new EditText(context);
        et_quantity.setInputType(InputType.TYPE_CLASS_NUMBER);
        et_quantity.setEnabled(false);
        addView(et_quantity, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        ImageView icon = new ImageView(context);
        icon.setImageDrawable(a.getDrawable(0));
        addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        a.recycle();
    }

    /** While a preset amount is shown (the field is disabled), a tap anywhere is the box's click. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !et_quantity.isEnabled();
    }
}
