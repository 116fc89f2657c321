/*
 * Robolectric shadow that sends the older five-argument query to DocumentsProvider's Bundle-based
 * query, so document URIs can be queried through the resolver in tests.
 */
package com.evrevo

import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsProvider
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Plays the phone's ContentResolver, which hands a DocumentsProvider each query in its Bundle form; the
 * resolver of Robolectric hands on the older form, which DocumentsProvider refuses.
 */
@Implements(DocumentsProvider::class)
class ShadowDocumentsProvider {
  @RealObject lateinit var provider: DocumentsProvider

  /**
   * Selection, its arguments and the sort order are dropped; the provider gets only the uri and
   * projection.
   */
  @Implementation
  fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
    provider.query(uri, projection, null as Bundle?, null)
}
