/*
 * Wraps MainViewModel.dismissDetails as a no-argument function value returning Unit.
 */
package com.mivizo.app

internal class DismissDetailsFunctionReference(private val receiver: MainViewModel) : Function0<Unit> {
    override fun invoke(): Unit = receiver.dismissDetails()
}
