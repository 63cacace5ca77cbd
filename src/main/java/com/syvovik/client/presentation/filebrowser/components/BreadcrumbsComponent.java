/*
 * Rebuilds the breadcrumbs row from a navigation history on each refresh and reports taps on the
 * home button and on the crumbs to a listener. Each crumb view's id is its index in the
 * breadcrumbs list, and its click handler passes that index back. The last crumb is drawn green
 * and the rest in the list item name color. After rebuilding, the row scrolls to its right end.
 */
package com.syvovik.client.presentation.filebrowser.components;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvovik.client.R;
import com.syvovik.client.business.service.filesystem.model.Directory;
import com.syvovik.client.business.service.filesystem.model.NavigationHistory;

import java.util.List;

/**
 * Breadcrumbs component to show breadcrumbs navigation on file system
 */
public class BreadcrumbsComponent {

    private BreadcrumbsComponentListener listener;
    private Activity activity;
    private TextView lastLongTappedBreadcrumbView;

    public BreadcrumbsComponent(BreadcrumbsComponentListener breadcrumbsTapListener, Activity activity) {
        this.listener = breadcrumbsTapListener;
        this.activity = activity;
    }

    /**
     * Update Breadcrumbs component for current screen
     */
    public void refresh(NavigationHistory navigationHistory) {
        // The home click listener is set again on each refresh, replacing the one before; if the
        // home button is missing, this step is skipped.
        ImageView home = (ImageView) activity.findViewById(R.id.home_button);
        if (home != null) {
            home.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onSelectedHome();
                }
            });
        }
        LinearLayout breadcrumbsContainer = (LinearLayout) activity.findViewById(R.id.breadcrumbs_scroll_view);
        if (breadcrumbsContainer != null) {
            // remove all the child breadcrumbs
            breadcrumbsContainer.removeAllViews();
            // All crumb views were removed just before, so each refresh shows exactly the current
            // breadcrumbs, with no duplicates.
            List<Directory> breadcrumbs = navigationHistory.getBreadcrumbs();
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int i = 0;
            for (final Directory currentBreadcrumbItem : breadcrumbs) {
                View breadcrumbItemView = inflater.inflate(R.layout.file_browser_breadcrumbs_item_layout, null);
                TextView textViewBreadcrumbItem = (TextView) breadcrumbItemView.findViewById(R.id.breadcrumbs_item_text_view);
                textViewBreadcrumbItem.setText(currentBreadcrumbItem.getName());
                // Only the final entry is green: with three crumbs, indexes 0 and 1 get the list
                // item color and index 2 gets green.
                if (i == breadcrumbs.size() - 1) {
                    textViewBreadcrumbItem.setTextColor(activity.getResources().getColor(R.color.green));
                } else {
                    textViewBreadcrumbItem.setTextColor(activity.getResources().getColor(R.color.list_item_name));
                }
                // the view id is the breadcrumb index
                breadcrumbItemView.setId(i++);
                // The handler reads the id set just above, so a tap reports the crumb's index
                // without capturing the loop counter.
                breadcrumbItemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onSelectBreadcrumbsItemAtIndex(v.getId());
                    }
                });
                breadcrumbsContainer.addView(breadcrumbItemView);
            }
            breadcrumbsContainer.requestLayout();

            final HorizontalScrollView scroll = (HorizontalScrollView) activity.findViewById(R.id.breadcrumbs_content_scroll_view);
            // Posted so the scroll runs after the layout pass requested above, once the scroll
            // view knows the new row width.
            scroll.post(new Runnable() {
                @Override
                public void run() {
                    scroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                }
            });
        }
    }

    private void resetBreadcrumbItemColor() {
        if (lastLongTappedBreadcrumbView != null) {
            lastLongTappedBreadcrumbView.setTextColor(activity.getResources().getColor(R.color.list_item_name));
            lastLongTappedBreadcrumbView = null;
        }
    }
}
