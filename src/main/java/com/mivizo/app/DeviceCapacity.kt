/*
 * Maps the device's reported total memory to a tier from 1 to 4, falling back to the lowest tier
 * if the memory query throws.
 */
package com.mivizo.app

import android.app.ActivityManager
import android.content.Context

/** Estimates a device capacity tier (1–4) from total RAM and low-RAM class. */
object DeviceCapacity {
    fun estimate(context: Context): Int {
        return try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val mi = ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            when {
                // Low-RAM devices are tier 1 whatever their size; for example, 2,000,000,000 bytes
                // lands in tier 3.
                am.isLowRamDevice || mi.totalMem < 1_200_000_000L -> 1
                mi.totalMem < 1_600_000_000L -> 2
                mi.totalMem < 3_500_000_000L -> 3
                else -> 4
            }
        } catch (_: Exception) {
            1
        }
    }
}
