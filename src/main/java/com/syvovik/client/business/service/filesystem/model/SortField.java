package com.syvovik.client.business.service.filesystem.model;

/**
 * Sort options when listing resources
 */
public enum SortField {

    /**
     * Declaration order is not the cycling order. nextSortField goes NAME, DATE, TYPE, SIZE.
     */
    NAME, DATE, SIZE, TYPE

}
