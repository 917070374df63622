/*
 * Stand-in for the SlidingMenu widget of the sliding-menu library (com.jeremyfeinstein.slidingmenu.lib),
 * which is not served. It really holds the activity's content and the two menus in the window, and
 * shows one menu at a time over the content, without any swipe or animation.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A FrameLayout that holds the activity's content view and, above it, the menu (left edge) and the
 * secondary menu (right edge). A menu is GONE unless shown; showing one hides the other.
 */
public class SlidingMenu extends FrameLayout {
	public static final int LEFT_RIGHT = 2;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_CONTENT = 1;

	private View menu;
	private View secondaryMenu;
	private int behindWidth = LayoutParams.MATCH_PARENT;
	/** Set while a key of the content is held; nothing here slides by touch, so it is only kept. */
	private boolean slidingLock;
	private int mode;
	private int touchModeAbove;
	private int shadowWidth;
	private int shadowDrawable;
	private int secondaryShadowDrawable;
	private float fadeDegree;
	private float behindScrollScale;

	public SlidingMenu(Context context) {
		super(context);
	}

	/**
	 * Moves the activity's content view into this layout and puts this layout in its place in the
	 * window's content frame. Only SLIDING_CONTENT is supported.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
		View content = contentParent.getChildAt(0);
		if (content != null) {
			contentParent.removeView(content);
			addView(content, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		contentParent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Inflates the menu layout at the left edge, hidden until showMenu. */
	public void setMenu(int layoutRes) {
		if (menu != null) {
			removeView(menu);
		}
		menu = addMenu(layoutRes, Gravity.LEFT);
	}

	/** Inflates the secondary menu layout at the right edge, hidden until showSecondaryMenu. */
	public void setSecondaryMenu(int layoutRes) {
		if (secondaryMenu != null) {
			removeView(secondaryMenu);
		}
		secondaryMenu = addMenu(layoutRes, Gravity.RIGHT);
	}

	private View addMenu(int layoutRes, int gravity) {
		View view = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
		view.setVisibility(View.GONE);
		addView(view, new LayoutParams(behindWidth, LayoutParams.MATCH_PARENT, gravity));
		return view;
	}

	/** Width in px of both menus. */
	public void setBehindWidth(int width) {
		behindWidth = width;
		for (View view : new View[] { menu, secondaryMenu }) {
			if (view != null) {
				view.getLayoutParams().width = width;
				view.requestLayout();
			}
		}
	}

	public void showMenu() {
		show(menu);
	}

	public void showSecondaryMenu() {
		show(secondaryMenu);
	}

	/** Hides both menus. */
	public void showContent() {
		show(null);
	}

	/** Makes shown (may be null) the only visible menu. */
	private void show(View shown) {
		for (View view : new View[] { menu, secondaryMenu }) {
			if (view != null) {
				view.setVisibility(view == shown ? View.VISIBLE : View.GONE);
			}
		}
	}

	public boolean isMenuShowing() {
		return menu != null && menu.getVisibility() == View.VISIBLE;
	}

	public boolean isSecondaryMenuShowing() {
		return secondaryMenu != null && secondaryMenu.getVisibility() == View.VISIBLE;
	}

	public void setSlidingLock() {
		slidingLock = true;
	}

	public void clrSlidingLock() {
		slidingLock = false;
	}

	/**
	 * The mode is only kept and both menus work whatever it is, unlike the library, where it
	 * decides whether the menu opens from the left, the right or both.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setTouchModeAbove(int touchModeAbove) {
		this.touchModeAbove = touchModeAbove;
	}

	/**
	 * Shadow, fade and scroll-scale values are only kept and never drawn or applied, unlike the
	 * library, which draws a shadow at the menu's edge and fades and scrolls the menu as it opens.
	 */
	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
	}

	public void setShadowDrawable(int resId) {
		shadowDrawable = resId;
	}

	public void setSecondaryShadowDrawable(int resId) {
		secondaryShadowDrawable = resId;
	}

	public void setFadeDegree(float fadeDegree) {
		this.fadeDegree = fadeDegree;
	}

	public void setBehindScrollScale(float behindScrollScale) {
		this.behindScrollScale = behindScrollScale;
	}
}
