/*
 * Builds and shows a dropdown list of recent files, anchored to the activity's anchor view. The
 * constructor turns each RecentFile into a row map keyed by the DataType names, or adds a single
 * placeholder row when there are none. A SimpleAdapter with a RecentFileViewBinder binds those
 * rows to the row layout, and the popup height follows the row count. The list view is read only
 * after the window is shown, so the divider, row animation and click, touch and scroll handlers
 * are attached in show().
 */
package com.syvovik.client.viewmodel.navigator;

import android.app.Activity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.syvovik.client.DisplayUtils;
import com.syvovik.client.R;
import com.syvovik.client.RowHelper;
import com.syvovik.logic.filesystem.model.RecentFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import logging.Logger;

public class RecentFilesPopup
{
    // Static Logger
    static final Logger LOG = Logger.getLogger(RecentFilesPopup.class);

    private ListPopupWindow popupWindow;
    Activity activity;

    /**
     * These values are converted from dp to pixels once, when the class loads. The negative
     * horizontal offset moves the popup left of its anchor.
     */
    private static final int VERTICAL_OFFSET = DisplayUtils.dpToPx(5);
    private static final int HORIZONTAL_OFFSET = -DisplayUtils.dpToPx(107);
    private static final int POPUP_WIDTH = DisplayUtils.dpToPx(250);
    private static final int POPUP_HEIGHT = DisplayUtils.dpToPx(310);

    List<RecentFile> recentFiles;
    RecentFileSelectListener selectListener;

    /**
     * This is true when the popup lists the placeholder instead of files, and show() then leaves
     * out the touch and scroll handlers.
     */
    boolean isEmpty;

    RowHelper rowHelper = new RowHelper();
    ArrayList<HashMap<String, Object>> dataList;
    SimpleAdapter adapter;

    /** Keys of the row data. */
    enum DataType
    {
        IMG, TXT
    }

    /** Marks the popup as empty. */
    static boolean markEmpty(RecentFilesPopup popup)
    {
        popup.isEmpty = true;
        return true;
    }

    /**
     * Constructor
     * @param activity the current activity
     */
    public RecentFilesPopup(Activity activity, List<RecentFile> recentFiles, RecentFileSelectListener selectListener)
    {
        this.activity = activity;
        this.recentFiles = recentFiles;
        this.selectListener = selectListener;

        // init flag
        this.isEmpty = recentFiles.size() == 0;

        // create popup
        this.popupWindow = new ListPopupWindow(activity);

        // create data list
        dataList = new ArrayList<HashMap<String, Object>>();
        if (!isEmpty)
        {
            for (RecentFile recentFile : recentFiles)
            {
                HashMap<String, Object> map = new HashMap<String, Object>();
                // The RecentFile object itself is stored under IMG, so the icon is chosen by the
                // view binder set below.
                map.put(DataType.IMG.name(), recentFile);
                map.put(DataType.TXT.name(), recentFile.getNameWithoutExtension());
                dataList.add(map);
            }
        }
        else
        {
            // An empty list still gets one row, so the popup shows a message rather than an empty
            // window.
            addEmptyPlaceholder();
        }

        adapter = new SimpleAdapter(activity, dataList, R.layout.dropdown_file_row_layout,
                                    new String[] { DataType.IMG.name(), DataType.TXT.name() },
                                    new int[] { R.id.drop_icon, R.id.drop_name });
        adapter.setViewBinder(new RecentFileViewBinder(this, activity));
        popupWindow.setAdapter(adapter);

        // init popup
        popupWindow.setAnchorView(activity.findViewById(R.id.anchor));
        popupWindow.setWidth(POPUP_WIDTH);
        // This has to run after dataList is filled, because the height depends on its size.
        updateHeight();
        popupWindow.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.rect_transparent));
        popupWindow.setHorizontalOffset(HORIZONTAL_OFFSET);
        popupWindow.setVerticalOffset(VERTICAL_OFFSET);
    }

    /**
     * Adjust the height of the popup according to the current size of the data
     */
    final void updateHeight()
    {
        // Each row takes a fifth of POPUP_HEIGHT. Zero or one row still gets two fifths, five or
        // more rows are capped at the full height, and two to four rows get that many fifths; for
        // example, three rows give POPUP_HEIGHT / 5 * 3.
        if (dataList.size() == 1 || dataList.size() == 0)
        {
            popupWindow.setHeight(POPUP_HEIGHT / 5 * 2);
        }
        else if (dataList.size() >= 5)
        {
            popupWindow.setHeight(POPUP_HEIGHT);
        }
        else if (dataList.size() > 0)
        {
            int height = (POPUP_HEIGHT / 5) * dataList.size();
            popupWindow.setHeight(height);
        }
    }

    /** Show the popup on the top bar of the activity */
    public final void show()
    {
        // ListPopupWindow creates its list view only when shown, so show() must come before
        // getListView().
        popupWindow.show();

        ListView listView = popupWindow.getListView();

        listView.setDividerHeight(0);

        // apply fade in animation
        AnimationSet set = new AnimationSet(true);
        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(50);
        set.addAnimation(fadeIn);
        Animation slideOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                                                       Animation.RELATIVE_TO_SELF, 0.0f,
                                                       Animation.RELATIVE_TO_SELF, -1.0f,
                                                       Animation.RELATIVE_TO_SELF, 0.0f);
        slideOut.setDuration(70);
        set.addAnimation(slideOut);
        // Rows fade in over 50 ms while sliding down from one row height above their place. Each
        // row starts half an animation duration after the previous one.
        LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
        listView.setLayoutAnimation(controller);

        // ListTouch Handler
        ListScrollHandler listTouchHandler = new ListScrollHandler(listView, new RecentFileClickCallback(this));
        listView.setOnItemClickListener(new RecentFileItemClickListener(this));
        // The item click listener is set even for the placeholder row. Touch and scroll handling
        // is added only when real files are listed.
        if (!isEmpty)
        {
            // attach onTouch and onScroll listeners
            listView.setOnTouchListener(listTouchHandler);
            listView.setOnScrollListener(listTouchHandler.getOnScrollListener());
        }
    }

    public final void dismiss()
    {
        if (popupWindow != null)
        {
            popupWindow.dismiss();
        }
    }

    final void addEmptyPlaceholder()
    {
         // add a placeholder entry
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put(DataType.IMG.name(), null);
        map.put(DataType.TXT.name(), "No Recent Files");
        dataList.add(map);
    }
}
