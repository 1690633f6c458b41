/*
 * Stand-in for the SlidingMenu library, which no registry serves: a plain container whose
 * toggle opens the menu (shows its content) when it is closed and closes it when it is open.
 * No drawing of its own, no gestures.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	private boolean open;

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void toggle(boolean animate) {
		open = !open;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(open ? VISIBLE : INVISIBLE);
		}
	}
}
