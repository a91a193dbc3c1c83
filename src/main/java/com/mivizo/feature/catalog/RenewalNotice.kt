package com.mivizo.feature.catalog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.mivizo.catalog.R
import com.mivizo.core.Renewal

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.delay

/**
 * Renewal prompt text for an account whose provider-reported expiry is near, as decided by [Renewal.warning].
 * Returns null when there is no expiry, no warning is due, or in demo mode.
 */
@Composable
fun renewalMessage(state: SunsetUiState): String? {
    val account = state.account ?: return null
    val expires = account.info?.expiresAtSeconds ?: return null
    // No renewal prompt in demo mode.
    if (state.isDemo) return null

    // Minute ticker so the day count updates while the app stays open.
    val nowSeconds = remember { mutableLongStateOf(System.currentTimeMillis() / 1000) }
    // Keyed on Unit, the loop starts once per composition entry and is cancelled when the
    // composable leaves.
    LaunchedEffect(Unit) {
        while (true) {
            delay(60_000)
            nowSeconds.longValue = System.currentTimeMillis() / 1000
        }
    }

    val timeZone = TimeZone.getDefault()
    // getOffset takes milliseconds and returns milliseconds; dividing gives seconds, e.g. UTC+2
    // yields 7200.
    val offset = timeZone.getOffset(nowSeconds.longValue * 1000L) / 1000
    val daysLeft = Renewal.warning(expires, nowSeconds.longValue, offset) ?: return null

    // Locale.US keeps digits Western regardless of the device locale; the date uses the default
    // time zone.
    val date = SimpleDateFormat("dd/MM/yyyy", Locale.US).format(Date(expires * 1000L))
    return when {
        daysLeft == 0 -> stringResource(R.string.renewal_today, date)
        daysLeft == 1 -> stringResource(R.string.renewal_tomorrow, date)
        else -> stringResource(R.string.renewal_days, daysLeft, date)
    }
}
