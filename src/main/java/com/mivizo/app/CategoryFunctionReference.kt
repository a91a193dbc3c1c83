/*
 * Wraps MainViewModel.category as a function value; a null argument passes through unchanged.
 */
package com.mivizo.app

internal class CategoryFunctionReference(private val receiver: MainViewModel) : Function1<String?, Unit> {
    override fun invoke(p1: String?): Unit = receiver.category(p1)
}
