package com.syvovik.client.presentation.contextualmenu;

import android.view.View;
import android.view.ViewGroup;

import com.syvovik.client.presentation.BaseActivity;

/**
 * Interface which defines basic contextual menu operations which his implementation supports.
 */
public interface AnchorContextualMenu extends ContextualMenu {
    /**
     * @param contextMenuHolder The plain context menu holder.
     * @param contextAnchor    View to which the menu is anchored.
     * @param calledActivity   Reference to activity which requires creating context menu.
     */
    void showAnchorMenu(ViewGroup contextMenuHolder, View contextAnchor, BaseActivity calledActivity);
}
