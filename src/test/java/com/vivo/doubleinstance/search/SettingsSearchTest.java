/*
 * Queries the settings-search indexables provider through a content resolver, one URI path per
 * test, and checks each cursor's rows and columns. It also round-trips the search result payload
 * through two parcels.
 */
package com.vivo.doubleinstance.search;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.SystemProperties;

import com.vivo.doubleinstance.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsSearchTest {
    private Cursor query(String path) {
        Robolectric.setupContentProvider(DoubleInstanceSearchIndexablesProvider.class);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        return resolver.query(Uri.parse("content://com.vivo.doubleinstance.search/settings/" + path),
                null, null, null, null);
    }

    /**
     * The rom version property is set before querying, since column 0 of the single XML row holds
     * a rank that depends on it.
     */
    private int rank(String romVersion) {
        SystemProperties.set("ro.vivo.rom.version", romVersion);
        Cursor cursor = query("indexables_xml_res");
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        return cursor.getInt(0);
    }

    @Test
    public void xmlResourceRowDescribesSettingsScreen() {
        Cursor cursor = query("indexables_xml_res");
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(R.xml.dual_instance_settings_preferences, cursor.getInt(1));
        assertEquals("com.vivo.doubleinstance.DoubleInstanceSettingsPreferenceActivity", cursor.getString(2));
        assertEquals("com.vivo.doubleinstance.for.setting.search", cursor.getString(4));
        assertEquals("com.vivo.doubleinstance", cursor.getString(5));
        // Eight columns, the last one null.
        assertEquals(8, cursor.getColumnCount());
        assertTrue(cursor.isNull(7));
        // The rank differs by rom version: 9.2 gives -7100 and 9.1 gives -5800.
        assertEquals(-7100, rank("9.2"));
        assertEquals(-5800, rank("9.1"));
    }

    @Test
    public void nonIndexableKeysHideCloneButton() {
        Cursor cursor = query("non_indexables_key");
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("key_category_clone_button", cursor.getString(0));
    }

    @Test
    public void rawDataIsEmpty() {
        Cursor cursor = query("indexables_raw");
        assertEquals(0, cursor.getCount());
        // No rows, yet the column names still match RAW_COLUMNS.
        assertArrayEquals(SearchColumns.RAW_COLUMNS, cursor.getColumnNames());
    }

    @Test
    public void resultPayloadSurvivesParcel() {
        Intent intent = new Intent("com.vivo.doubleinstance.for.setting.search").setPackage("com.vivo.doubleinstance");
        Map<String, String> extras = new HashMap<>(Map.of("key", "key_clone_button0"));
        // Written field by field in the order the creator reads them, intent then extras map; the
        // second parcel checks that writeToParcel keeps that order.
        Parcel first = Parcel.obtain();
        first.writeParcelable(intent, 0);
        first.writeMap(extras);
        ResultPayload payload = ResultPayload.CREATOR.createFromParcel(first);

        Parcel second = Parcel.obtain();
        payload.writeToParcel(second, 0);
        ResultPayload copy = ResultPayload.CREATOR.createFromParcel(second);
        // filterEquals compares the action and package, so the extras map is checked on its own.
        assertTrue(intent.filterEquals(copy.intent));
        assertEquals(extras, copy.extras);
    }
}
