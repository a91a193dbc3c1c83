/*
 * Parses an EPG reply from the reader into EpgEntry values.
 */
package com.mivizo.data.provider

import com.mivizo.core.EpgEntry
import java.io.Reader

internal suspend fun XtreamApi.readEpg(reader: Reader): List<EpgEntry> =
    XtreamJson.epg(reader)
