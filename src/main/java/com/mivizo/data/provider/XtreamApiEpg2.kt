package com.mivizo.data.provider

import java.io.Reader

/**
 * The EPG snapshot is parsed directly, with no sanitizing step.
 */
internal suspend fun XtreamApi.readEpg(reader: Reader): EpgSnapshot =
    XtreamJson.epg(reader)
