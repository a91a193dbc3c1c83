/*
 * Turns an expiry timestamp into local calendar days left, and gives a warning value only when 0
 * to warnDays days remain.
 */
package com.mivizo.core

object Renewal {
    fun daysLeft(
        expiresAtSeconds: Long?,
        nowSeconds: Long,
        offsetSeconds: Int,
    ): Long? {
        val expiry = expiresAtSeconds?.takeIf { it > 0 } ?: return null
        // Both instants become local day numbers, so a now of 23:00 and an expiry of 01:00 the
        // next day give 1.
        return Math.floorDiv(expiry + offsetSeconds, 86_400L) -
            Math.floorDiv(nowSeconds + offsetSeconds, 86_400L)
    }

    fun warning(
        expiresAtSeconds: Long?,
        nowSeconds: Long,
        offsetSeconds: Int,
        warnDays: Int = 3,
    ): Int? {
        val days = daysLeft(expiresAtSeconds, nowSeconds, offsetSeconds) ?: return null
        return days.takeIf { it in 0..warnDays.toLong() }?.toInt()
    }
}
