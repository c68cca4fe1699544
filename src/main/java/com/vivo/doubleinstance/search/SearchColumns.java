package com.vivo.doubleinstance.search;

import android.provider.SearchIndexablesContract;

import java.util.Arrays;

/**
 * Column names of the three cursors that DoubleInstanceSearchIndexablesProvider returns.
 */
public class SearchColumns {
    /**
     * The platform's XML resource columns, then one more column that this app leaves null.
     */
    public static final String[] XML_RES_COLUMNS = Arrays.copyOf(
            SearchIndexablesContract.INDEXABLES_XML_RES_COLUMNS,
            SearchIndexablesContract.INDEXABLES_XML_RES_COLUMNS.length + 1);

    static {
        XML_RES_COLUMNS[XML_RES_COLUMNS.length - 1] = "payload";
    }

    public static final String[] RAW_COLUMNS = SearchIndexablesContract.INDEXABLES_RAW_COLUMNS;

    public static final String[] NON_INDEXABLE_KEYS_COLUMNS = SearchIndexablesContract.NON_INDEXABLES_KEYS_COLUMNS;
}
