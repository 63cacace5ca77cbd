/*
 * Horizontal breadcrumb bar that shows the browser's current directory path as a row of
 * PathSegmentView children inside a HorizontalScrollView. refresh rebuilds the row from
 * AppContext's browser path and schedules a PathRefreshTask one second later. activity, navigator
 * and listener are set through the setters; they and popup are package-visible, and each segment
 * receives this view when it is built.
 */
package com.syvovik.client;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import app.AppContext;
import logging.Logger;

import com.syvovik.logic.filesystem.model.Directory;

@SuppressWarnings("deprecation")
public class PathView extends FrameLayout
{
	static final Logger logger = Logger.getLogger(PathView.class);

	HorizontalScrollView scrollView;
	LinearLayout container;
	boolean visible = true;
	Activity activity;
	PopupWindow popup = null;

	public final void setActivity(Activity activity)
	{
		this.activity = activity;
	}

	public final void setNavigator(PathNavigator navigator)
	{
		this.navigator = navigator;
	}

	PathNavigator navigator;

	public final void setListener(PathListener listener)
	{
		this.listener = listener;
	}

	PathListener listener;

	public PathView(Context context)
	{
		super(context);
		init(context);
	}

	public PathView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public PathView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Every constructor builds the same hierarchy: the LinearLayout with id 512 sits inside the
	 * scroll view, which fills this FrameLayout, with 2 dp of padding on each side.
	 */
	private void init(Context context)
	{
		setLayoutParams(new RelativeLayout.LayoutParams(
		        RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		scrollView = new HorizontalScrollView(context);
		container = new LinearLayout(context);
		container.setId(512);
		container.setOrientation(LinearLayout.HORIZONTAL);
		container.setGravity(Gravity.CENTER_VERTICAL);
		container.setLayoutParams(new RelativeLayout.LayoutParams(
		        RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

		int padding = DisplayUtils.dpToPx(2);
		container.setPadding(padding, padding, padding, padding);
		scrollView.addView(container);
		addView(scrollView);
		this.setBackgroundResource(R.drawable.navigation_bar_pathbar);
	}

	public final void refresh()
	{

		Directory[] path = AppContext.getInstance().getBrowser().getPath();
		container.removeAllViews();
		// For a path [root, docs, work] the segments get (root, docs), (docs, work) and (work,
		// null); an empty path leaves the row empty.
		for (int i = 0; i < path.length; ++i)
		{
			// each segment gets the next directory of the path, the last one gets none
			Directory parent = (i!=path.length-1) ? path[i+1]:null;
			PathSegmentView segment = new PathSegmentView(this, getContext(), path[i], parent);
			container.addView(segment);
		}
		// Posted on this view's message queue, so the task runs on the UI thread after about 1000
		// ms.
		postDelayed(new PathRefreshTask(this), 1000L);
	}

	public final void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public final void dismissPopup()
	{
		// Does nothing until popup has been assigned; the field stays set after dismissal.
		if (popup != null)
		{
			popup.dismiss();
		}
	}
}
