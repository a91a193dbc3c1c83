/*
 * Renders the overlay chosen by the shared overlay state. SEARCH shows the search screen, EXIT
 * shows a confirmation built from string resources, and NONE shows nothing.
 */
package com.mivizo.feature.catalog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.mivizo.catalog.R
import com.mivizo.core.CatalogItem

// Overlay layer of the shell: search or exit confirmation.
class NeonShellOverlay(
  private val state: SunsetUiState,
  private val openItem: (CatalogItem) -> Unit,
  private val message: String,
  private val messageIsError: Boolean,
  private val onExit: () -> Unit,
  private val closeOverlay: () -> Unit,
  private val overlay: MutableState<NOverlay>,
  private val detail: MutableState<CatalogItem?>
) {
  @Composable
  public operator fun invoke() {
    when (overlay.value) {
      // Search gets the message only while no detail item is set; otherwise it gets null text,
      // while messageIsError is still passed as is.
      NOverlay.SEARCH -> NeonSearch(state, openItem,
        if (detail.value == null) message else null, messageIsError)
      // Confirming calls onExit, and dismissing calls closeOverlay.
      NOverlay.EXIT -> NeonConfirm(stringResource(R.string.exit_confirm), stringResource(R.string.exit),
        onExit, closeOverlay)
      NOverlay.NONE -> {
      }
    }
  }
}
