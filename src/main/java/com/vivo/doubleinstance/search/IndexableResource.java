/*
 * Adds nothing to the platform's searchable resource type; it only gives this package its own
 * element type.
 */
package com.vivo.doubleinstance.search;

import android.content.Context;
import android.provider.SearchIndexableResource;

public class IndexableResource extends SearchIndexableResource {

    public IndexableResource(Context context) {
        super(context);
    }
}
