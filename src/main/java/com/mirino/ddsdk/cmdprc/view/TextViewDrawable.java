package com.mirino.ddsdk.cmdprc.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A text followed by an icon, used as a spinner or button. The text comes from android:text and
 * the icon from android:src in the layout.
 */
public class TextViewDrawable extends LinearLayout {
    public TextView tv_text;
    public ImageView iv_icon;

    public TextViewDrawable(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text, android.R.attr.src});
        tv_text = new TextView(context);
        tv_text.setText(a.getText(0));
        addView(tv_text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        iv_icon = new ImageView(context);
        iv_icon.setImageDrawable(a.getDrawable(1));
        addView(iv_icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        a.recycle();
    }
}
