/*
 * Supplies the activity's ViewModelStore lazily; each invoke reads it from the activity, caching
 * nothing.
 */
package com.mivizo.app

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class ViewModelStoreProducer(private val activity: ComponentActivity) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
