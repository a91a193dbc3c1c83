/*
 * Wraps MainViewModel.query as a function value taking a non-null string.
 */
package com.mivizo.app

internal class QueryFunctionReference(private val receiver: MainViewModel) : Function1<String, Unit> {
    override fun invoke(p1: String): Unit = receiver.query(p1)
}
