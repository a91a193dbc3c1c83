/*
 * Parses a details reply for the given catalog item, then passes that result and the request
 * credentials to MetadataSanitizer.details.
 */
package com.mivizo.data.provider

import com.mivizo.core.CatalogItem
import com.mivizo.core.ContentDetails
import com.mivizo.core.ProviderCredentials
import java.io.Reader

internal suspend fun XtreamApi.readDetails(reader: Reader, item: CatalogItem, requestCredentials: ProviderCredentials): ContentDetails =
    MetadataSanitizer.details(XtreamJson.details(reader, item), requestCredentials)
