/*
 * Lists three view modes and steps through them in a cycle. An ordinal is turned back into its
 * mode through an explicit switch, which throws for any value outside 0 to 2.
 */
package com.syvovik.client.viewmodel.navigator;

/**
 * Defines the view of the component.
 */
public enum ViewMode
{
    LIST, GRID, FLOW;

    public static ViewMode getViewModeByOrdinal(int ordinal)
    {
        ViewMode viewMode;
        switch (ordinal)
        {
            case 0:
                viewMode = LIST;
                break;
            case 1:
                viewMode = GRID;
                break;
            case 2:
                viewMode = FLOW;
                break;
            default:
                throw new IllegalArgumentException("The provided argument: " + ordinal
                                                           + " cannot be converted to a ViewMode object");
        }

        return viewMode;
    }

    public static ViewMode getNextViewMode(ViewMode viewMode)
    {
        int ordinal = viewMode.ordinal();

        // The modulo over the constant count wraps around: FLOW has ordinal 2, so (2 + 1) % 3 = 0
        // gives LIST, and LIST moves on to GRID.
        return getViewModeByOrdinal((ordinal + 1) % ViewMode.values().length);
    }
}
