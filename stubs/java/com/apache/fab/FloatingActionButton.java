package com.apache.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Stand-in for the floating action button library that the program imports (com.apache.fab), which
 * no package registry serves: a plain image button with the one member the program calls.
 */
public class FloatingActionButton extends ImageButton {

	public FloatingActionButton(Context context) {
		super(context);
	}

	public FloatingActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/** Shows the drawable resource on the button. */
	public void setIcon(int drawableRes) {
		setImageResource(drawableRes);
	}
}
