/*
 * Parses a login reply, supplying the current time in Unix seconds.
 */
package com.mivizo.data.provider

import com.mivizo.core.AccountInfo
import java.io.Reader

internal suspend fun XtreamApi.readLogin(reader: Reader): AccountInfo =
    XtreamJson.login(reader, System.currentTimeMillis() / 1000)
