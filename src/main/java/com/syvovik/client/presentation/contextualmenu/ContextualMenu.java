package com.syvovik.client.presentation.contextualmenu;

/**
 * Interface which defines basic contextual menu operations which his implementation supports.
 */
public interface ContextualMenu {

    /**
     * Checks if contextual menu is currently visible.
     *
     * @return Whether is the menu visible or not.
     */
    boolean isVisible();

    /**
     * Hides context menu.
     */
    void hide();

    void doCleanup();
}
