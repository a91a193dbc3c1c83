/*
 * Wraps MainViewModel.section as a function value forwarding each SunsetSection argument
 * unchanged.
 */
package com.mivizo.app

import com.mivizo.feature.catalog.SunsetSection

internal class SectionFunctionReference(private val receiver: MainViewModel) : Function1<SunsetSection, Unit> {
    override fun invoke(p1: SunsetSection): Unit = receiver.section(p1)
}
