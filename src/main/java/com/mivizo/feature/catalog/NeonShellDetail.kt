/*
 * Renders NeonDetail for the item held in the shared detail state and renders nothing while it is
 * null. Callers show or hide this layer only through that state.
 */
package com.mivizo.feature.catalog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.mivizo.core.CatalogItem

// Detail layer of the shell, shown while an item is selected.
class NeonShellDetail(
  private val detail: MutableState<CatalogItem?>,
  private val state: SunsetUiState,
  private val actions: SunsetActions,
  private val closeDetail: () -> Unit,
  private val message: String,
  private val messageIsError: Boolean
) {
  @Composable
  public operator fun invoke() {
    // Reading detail.value here makes the layer recompose when the selection changes.
    detail.value?.let { item -> NeonDetail(state, item, actions, closeDetail, message, messageIsError) }
  }
}
