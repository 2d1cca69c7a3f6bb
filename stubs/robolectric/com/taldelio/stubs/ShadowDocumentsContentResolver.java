// Stand-in for the part of the device's ContentResolver that hands a DocumentsProvider its
// queries. Robolectric's ContentResolver passes on the old five-argument query, which every
// DocumentsProvider refuses; the device sends it the Bundle form, and so does this shadow, named
// in robolectric.properties. Every other call keeps Robolectric's behaviour.
package com.taldelio.stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

@Implements(ContentResolver.class)
public class ShadowDocumentsContentResolver extends ShadowContentResolver {
    @Implementation
    @Override
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        ContentProvider provider = getProvider(uri);
        if (provider instanceof DocumentsProvider) {
            return provider.query(uri, projection,
                    ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
        }
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
