package com.service.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

/**
 * The program's toolbar, placed in layouts where a screen hosts another screen's menu.
 */
public class MyToolbar extends Toolbar {

	public MyToolbar(Context context) {
		super(context);
	}

	public MyToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
