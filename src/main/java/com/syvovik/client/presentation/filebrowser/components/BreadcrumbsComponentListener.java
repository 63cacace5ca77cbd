/*
 * Callbacks the breadcrumbs bar uses to report a crumb tap by its index, or a home button tap.
 */
package com.syvovik.client.presentation.filebrowser.components;

import com.syvovik.client.business.service.filesystem.model.Directory;

public interface BreadcrumbsComponentListener {
    void onSelectBreadcrumbsItemAtIndex(int i);
    void onSelectedHome();
    @Deprecated
    void onBreadcrumbsLongTap(Directory contextualDirectory);
}
