/*
 * Receives the sort option each time the user changes its field or order on the sort bar.
 */
package com.syvovik.client.presentation.filebrowser.components;

import com.syvovik.client.business.service.filesystem.model.SortOption;

public interface SortComponentListener {
        void onSortChanged(SortOption sortOption);
}
