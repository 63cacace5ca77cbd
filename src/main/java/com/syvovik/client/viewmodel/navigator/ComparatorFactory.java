/*
 * Maps the integer codes 0 to 3 onto the four sort criteria, and rejects any other code with an
 * IllegalArgumentException.
 */
package com.syvovik.client.viewmodel.navigator;

/**
 * Holds the criteria by which the navigator sorts its files.
 */
public final class ComparatorFactory {

    public enum SortCriteria
    {
        NAME,
        TYPE,
        SIZE,
        DATE;

        /**
         * Each code is listed in its own case rather than taken from the constant order, so
         * reordering the constants would not change which code means which criterion. For example,
         * 2 gives SIZE and 4 throws.
         */
        public static SortCriteria getByValue(int value)
        {
            SortCriteria sortCriteria;
            switch (value)
            {
                case 0:
                    sortCriteria = NAME;
                    break;
                case 1:
                    sortCriteria = TYPE;
                    break;
                case 2:
                    sortCriteria = SIZE;
                    break;
                case 3:
                    sortCriteria = DATE;
                    break;
                default:
                    throw new IllegalArgumentException("Value " + value+ " cannot be converted to a SortBy enum");
            }

            return sortCriteria;
        }

    }
}
