/*
 * Direction that SortOption's comparators read; nextSortOrder flips between the two values.
 */
package com.syvovik.client.business.service.filesystem.model;

public enum SortOrder {

    ASCENDING, DESCENDING

}
