/*
 * Renders event rows on phones by giving the base renderer the growl container layout and view
 * ids, and inserting each new row at index 0 so newer rows appear above older ones.
 */
package com.syvovik.client.presentation.notification;

import android.view.View;
import android.view.ViewGroup;

import com.syvovik.client.R;
import com.syvovik.client.notification.EventsRenderer;

public class NotificationRendererPhone extends EventsRenderer {

    @Override
    protected void addRowToContainer(final ViewGroup growlParent, final View row, final ViewGroup.LayoutParams params) {
        growlParent.addView(row, 0, params);
    }

    @Override
    protected int getGrowlContainerLayoutId() {
        return R.layout.growl_container;
    }

    @Override
    protected int getGrowlContainerId() {
        return R.id.growl_container;
    }

}
