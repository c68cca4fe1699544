/*
 * Contract for supplying search with XML resources to index and keys to leave out.
 */
package com.vivo.doubleinstance.search;

import android.content.Context;

import java.util.List;

public interface SearchCallbacks {

    public interface Provider {

        List<String> getNonIndexableKeys(Context context);

        List<IndexableResource> getXmlResources(Context context, boolean enabled);
    }
}
