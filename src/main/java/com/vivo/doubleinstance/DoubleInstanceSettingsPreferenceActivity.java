/*
 * Hosts the dual-instance settings screen: it picks a theme, turns on the action bar's up button
 * and places a DoubleInstanceSettingsFragment in the settings container. It also exposes a static
 * search provider that points a settings search index at the preference XML and keeps one key out
 * of the results.
 */
package com.vivo.doubleinstance;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.color.DynamicColors;
import com.vivo.doubleinstance.search.EmptySearchProvider;
import com.vivo.doubleinstance.search.IndexableResource;
import com.vivo.doubleinstance.search.SearchCallbacks;
import com.vivo.doubleinstance.util.DoubleInstanceUtils;

import java.util.ArrayList;
import java.util.List;

public class DoubleInstanceSettingsPreferenceActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // set theme
        if (DoubleInstanceUtils.isMaterialYouOverlayEnabled(this)) {
            DynamicColors.applyToActivityIfAvailable(this);
        } else {
            setTheme(R.style.AppThemeOverlay);
        }

        // The theme choice above runs before super.onCreate and setContentView, so the layout
        // inflated next uses that theme.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.doubleinstance_activity_settings);
        initActionBar();

        // into settings fragment
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings_container, new DoubleInstanceSettingsFragment())
                .commit();
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button enabled in initActionBar closes this activity instead of navigating to a
        // parent; other items get the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Static, so it can be read without an activity instance; its single entry names the
     * preference XML, this class, and the intent action and package a search hit uses to open the
     * screen.
     */
    public static final SearchCallbacks.Provider searchIndexProvider = new EmptySearchProvider() {
        @Override
        public List<IndexableResource> getXmlResources(Context context, boolean enable) {
            ArrayList<IndexableResource> indexList = new ArrayList<IndexableResource>();
            IndexableResource indexableResource = new IndexableResource(context);
            indexableResource.xmlResId = R.xml.dual_instance_settings_preferences;
            indexableResource.className = "com.vivo.doubleinstance.DoubleInstanceSettingsPreferenceActivity";
            indexableResource.intentAction = "com.vivo.doubleinstance.for.setting.search";
            indexableResource.intentTargetPackage = "com.vivo.doubleinstance";
            indexList.add(indexableResource);
            return indexList;
        }

        @Override
        public List<String> getNonIndexableKeys(Context context) {
            List<String> dataToExclude = new ArrayList<String>();
            // This key is reported as non-indexable, so it stays out of search results.
            dataToExclude.add("key_category_clone_button");
            return dataToExclude;
        }
    };
}
