// Small working replacement for SlidingMenu: attachToActivity moves the activity's content into this
// layout, setMenu puts the menu over it on the left (all but the behind offset wide), toggle shows and
// hides the menu. There is no dragging, sliding animation or fade.
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int SLIDING_CONTENT = 1;

	private Activity activity;
	private View menu;
	private int behindOffset;

	public SlidingMenu(Context context) {
		super(context);
	}

	/** Only LEFT is known: the menu is on the left. */
	public void setMode(int mode) {
	}

	/** No dragging, so no touch mode. */
	public void setTouchModeAbove(int mode) {
	}

	/** No fade. */
	public void setFadeDegree(float degree) {
	}

	/** The width of content left uncovered by the open menu. */
	public void setBehindOffset(int offset) {
		behindOffset = offset;
		if (menu != null) {
			((LayoutParams) menu.getLayoutParams()).rightMargin = offset;
			menu.requestLayout();
		}
	}

	/** Wraps the activity's content (SLIDING_CONTENT). */
	public void attachToActivity(Activity activity, int slideStyle) {
		this.activity = activity;
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			addView(child);
		}
		content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Inflates the menu layout, hidden, over the content. */
	public void setMenu(int layoutId) {
		if (menu != null) {
			removeView(menu);
		}
		menu = LayoutInflater.from(activity != null ? activity : getContext())
				.inflate(layoutId, this, false);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.rightMargin = behindOffset;
		menu.setVisibility(View.GONE);
		addView(menu, lp);
	}

	public boolean isMenuShowing() {
		return menu != null && menu.getVisibility() == View.VISIBLE;
	}

	public void toggle() {
		if (menu != null) {
			menu.setVisibility(isMenuShowing() ? View.GONE : View.VISIBLE);
		}
	}
}
