package com.syvovik.client.presentation.contextualmenu;

import android.view.ViewGroup;

import com.syvovik.client.presentation.BaseActivity;

import java.util.Collection;

/**
 * This class is here to factory creation of appropriate contextual menu component with prepared
 * menu items. It hides {@link ContextualMenu} implementation by type {@link AnchorContextualMenu}.
 */
public class ContextMenuCreator extends ContextMenuFactory<BaseActivity> {

    /**
     * Single shared instance; the factory keeps no state of its own.
     */
    private static final ContextMenuCreator CREATOR = new ContextMenuCreator();

    /**
     * Private so that get() is the only way to obtain the factory.
     */
    private ContextMenuCreator() {
    }

    public static ContextMenuCreator get() {
        return CREATOR;
    }

    /**
     * Creates specific instance of contextual menu type {@link ContextualMenuComponent} which
     * is assigned to source anchor object.
     * Menu listener is passed via constructor and called internally in order to propagate action
     * selection further up to owning fragment.
     *
     * @param availableOperations Collection of available operations for contextual menu purposes.
     * @param anchorItem          Anchor item which the menu is created for.
     * @param activity            Activity which requests and owns this contextual menu.
     * @param menuListener        Menu listener which is internally called.
     * @param <T>                 Generic type of anchor item, which expects some specific implementation.
     * @return Prepared instance of {@link ContextualMenuComponent}. Operations not viable
     * for the anchor item are removed.
     */
    @Override
    public <T> AnchorContextualMenu createContextMenu(Collection<ContextualMenuItemsListener.ContextualMenuItem> availableOperations, T anchorItem,
                                                      BaseActivity activity, ContextualMenuListener<T> menuListener) {
        // The operations collection is filtered in place, so the caller's collection loses
        // disallowed actions and must support removal. A null collection reaches the component as
        // null.
        return new ContextualMenuComponent<T>(anchorItem, filterRequestedActions(availableOperations, anchorItem),
                                              activity, menuListener);
    }

    /**
     * Creates specific instance of contextual menu type {@link ContextualMenuComponent} which
     * is assigned to source anchor object.
     * Menu listener is a parameter in order to propagate action selection further up to owning fragment.
     *
     * @param availableOperations Collection of available operations for contextual menu purposes.
     * @param anchorItem          Anchor item which the menu is created for.
     * @param contextMenuHolder   Merge container which has included plain contextual menu itself.
     * @param activity            Activity which requests and owns this contextual menu.
     * @param menuListener        Menu listener which is internally called.
     * @param <T>                 Generic type of anchor item, which expects some specific implementation.
     * @return Prepared instance of {@link ContextualMenuComponent}. Operations not viable
     * for the anchor item are removed.
     */
    @Override
    public <T> ContextualMenu createContextMenuWithGivenView(Collection<ContextualMenuItemsListener.ContextualMenuItem> availableOperations, T anchorItem,
                                                             ViewGroup contextMenuHolder, BaseActivity activity, ContextualMenuItemsListener<T> menuListener) {
        // Same filtering as createContextMenu, but the menu is built inside the given holder
        // rather than positioned relative to an anchor.
        return new ContextualMenuComponent<T>(anchorItem, filterRequestedActions(availableOperations, anchorItem),
                                              contextMenuHolder, activity, menuListener);
    }
}
