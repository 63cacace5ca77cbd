/*
 * Holds the field and direction for sorting listings and hands out a matching comparator. The four
 * comparators are inner-class instances created with each SortOption, and they read sortOrder at
 * every comparison. A comparator that has already been handed out therefore follows later
 * setSortOrder calls. nextSortField and nextSortOrder only report the next choice in a fixed
 * cycle; they do not change this option.
 */
package com.syvovik.client.business.service.filesystem.model;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Locale;

public class SortOption implements Serializable {

    private static final long serialVersionUID = 0L;

    private SortField sortField;

    private SortOrder sortOrder;

    /**
     * Serializable base so the comparator fields serialize along with the option. Its own compare
     * returns 0, and each comparator field overrides it.
     */
    private class FileComparator implements Comparator<GenericItem>, Serializable {
        @Override
        public int compare(GenericItem lhs, GenericItem rhs) {
            return 0;
        }

        private static final long serialVersionUID = 2128893691985811112L;
    }

    private final Comparator<GenericItem> typeComparator = new FileComparator() {
        @Override
        public int compare(GenericItem lhs, GenericItem rhs) {
            return sortOrder == SortOrder.ASCENDING ? rhs.getTypeName().compareTo(lhs.getTypeName()) : lhs.getTypeName().compareTo(rhs.getTypeName());
        }
        private static final long serialVersionUID = -6782804829939230841L;
    };

    private final Comparator<GenericItem> sizeComparator = new FileComparator() {
        @Override
        public int compare(GenericItem lhs, GenericItem rhs) {
            // Compares BigInteger sizes, where missing or non-numeric sizes count as -1.
            return sortOrder == SortOrder.ASCENDING ?
                    lhs.getSizeInBytes().compareTo(rhs.getSizeInBytes()) : rhs.getSizeInBytes().compareTo(lhs.getSizeInBytes());
        }
        private static final long serialVersionUID = -7817466811064402733L;
    };

    private final Comparator<GenericItem> dateComparator = new FileComparator() {
        @Override
        public int compare(GenericItem lhs, GenericItem rhs) {
            return sortOrder == SortOrder.ASCENDING ?
                    Double.compare(rhs.getDate(), lhs.getDate()) : Double.compare(lhs.getDate(), rhs.getDate());
        }
        private static final long serialVersionUID = -5822040336742948431L;
    };

    private final Comparator<GenericItem> namesComparator = new FileComparator() {
        @Override
        public int compare(GenericItem lhs, GenericItem rhs) {
            // Names are lower-cased in the English locale, so "Readme" and "readme" compare equal
            // and letter case does not affect the order.
            return sortOrder == SortOrder.ASCENDING ?
                    lhs.getName().toLowerCase(Locale.ENGLISH).compareTo(rhs.getName().toLowerCase(Locale.ENGLISH)) :
                    rhs.getName().toLowerCase(Locale.ENGLISH).compareTo(lhs.getName().toLowerCase(Locale.ENGLISH));
        }
        private static final long serialVersionUID = -865250864017105127L;
    };

    public SortOption() {
        // Defaults to sorting by name, ascending.
        sortField = SortField.NAME;
        sortOrder = SortOrder.ASCENDING;
    }

    public SortOption(SortField field, SortOrder order) {
        sortField = field;
        sortOrder = order;
    }

    public SortField getSortField() {
        return sortField;
    }

    public void setSortField(SortField sortField) {
        this.sortField = sortField;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Creates a comparator to sort elements based on the criteria defined in this option
     *
     * @return the comparator to use for the defined criteria
     */
    public Comparator<GenericItem> createComparator() {
        // Returns the same comparator instance on each call for a given field. NAME and any
        // unlisted value fall through to the name comparator.
        switch (sortField) {
        case TYPE:
            return typeComparator;
        case SIZE:
            return sizeComparator;
        case DATE:
            return dateComparator;
        case NAME:
        default:
            return namesComparator;
        }
    }

    /**
     * Returns the field to sort by after the current one.
     *
     * @return the next sort field
     */
    public SortField nextSortField() {
        // Cycles NAME to DATE to TYPE to SIZE and back to NAME; for example, an option set to SIZE
        // reports NAME.
        switch (sortField) {
        case NAME:
            return SortField.DATE;
        case DATE:
            return SortField.TYPE;
        case TYPE:
            return SortField.SIZE;
        case SIZE:
        default:
            return SortField.NAME;
        }
    }

    /**
     * Returns the sort order opposite to the current one.
     *
     * @return the next sort order
     */
    public SortOrder nextSortOrder() {
        switch (sortOrder) {
        case ASCENDING:
            return SortOrder.DESCENDING;
        case DESCENDING:
        default:
            return SortOrder.ASCENDING;
        }
    }

}
