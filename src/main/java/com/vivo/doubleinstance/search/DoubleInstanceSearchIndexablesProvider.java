/*
 * Answers settings-search queries from the static provider of
 * DoubleInstanceSettingsPreferenceActivity. XML resources and non-indexable keys become
 * MatrixCursor rows in the platform's column layouts, and raw data is always an empty cursor. No
 * state is kept: each query asks the provider afresh, passing the application context.
 */
package com.vivo.doubleinstance.search;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.SearchIndexablesProvider;

import com.vivo.doubleinstance.DoubleInstanceSettingsPreferenceActivity;
import com.vivo.doubleinstance.util.DoubleInstanceUtils;

import java.util.ArrayList;
import java.util.List;

public class DoubleInstanceSearchIndexablesProvider extends SearchIndexablesProvider {

    @Override
    public Cursor queryXmlResources(String[] columnNames) {
        List<IndexableResource> indexables = new ArrayList<>();
        Context context = getContext().getApplicationContext();
        indexables.addAll(DoubleInstanceSettingsPreferenceActivity.searchIndexProvider.getXmlResources(context, true));

        MatrixCursor cursor = new MatrixCursor(SearchColumns.XML_RES_COLUMNS);
        for (IndexableResource resource : indexables) {
            // Columns are filled by position, so the order must match XML_RES_COLUMNS: rank, XML
            // resource id, class name, icon, intent action, target package and target class, with
            // the last column left null.
            Object[] objects = new Object[SearchColumns.XML_RES_COLUMNS.length];
            // Search rank depends on the ROM version
            objects[0] = DoubleInstanceUtils.getRomVersion() >= 9.2f ? -7100 : -5800;
            objects[1] = resource.xmlResId;
            objects[2] = resource.className;
            objects[3] = resource.iconResId;
            objects[4] = resource.intentAction;
            objects[5] = resource.intentTargetPackage;
            objects[6] = resource.intentTargetClass;
            objects[7] = null;
            cursor.addRow(objects);
        }
        return cursor;
    }

    @Override
    public Cursor queryRawData(String[] columnNames) {
        return new MatrixCursor(SearchColumns.RAW_COLUMNS);
    }

    @Override
    public Cursor queryNonIndexableKeys(String[] columnNames) {
        MatrixCursor cursor = new MatrixCursor(SearchColumns.NON_INDEXABLE_KEYS_COLUMNS);
        List<String> nonIndexableKeys = new ArrayList<>();
        Context context = getContext().getApplicationContext();
        nonIndexableKeys.addAll(DoubleInstanceSettingsPreferenceActivity.searchIndexProvider.getNonIndexableKeys(context));
        for (String key : nonIndexableKeys) {
            // Each key becomes a one-column row.
            cursor.addRow(new Object[]{key});
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up; returning true reports the provider as loaded.
        return true;
    }
}
