/*
 * A provider with nothing to index: it returns a new empty list of keys, and null rather than an
 * empty list for XML resources.
 */
package com.vivo.doubleinstance.search;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class EmptySearchProvider implements SearchCallbacks.Provider {

    @Override
    public List<String> getNonIndexableKeys(Context context) {
        return new ArrayList<>();
    }

    @Override
    public List<IndexableResource> getXmlResources(Context context, boolean enabled) {
        return null;
    }
}
