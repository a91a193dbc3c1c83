/*
 * Renders the shell's main content box and picks one screen from the current section. The box
 * modifier is built by nLayer from a full-width, weight 1 modifier in the column scope, the
 * nav.content memory, the left focus direction and leftGate. Screens report notices by writing the
 * shared notice state.
 */
package com.mivizo.feature.catalog

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection

import com.mivizo.core.CatalogItem
import com.mivizo.player.PlaybackCoordinator

// Main content area of the shell: shows the screen for the selected section.
class NeonShellContent(
  private val scope: ColumnScope,
  private val nav: NeonNavMemory,
  private val leftGate: () -> Unit,
  private val state: SunsetUiState,
  private val actions: SunsetActions,
  private val openItem: (CatalogItem) -> Unit,
  private val coordinator: PlaybackCoordinator,
  private val playerVisible: Boolean,
  private val notice: MutableState<String?>,
  private val detail: MutableState<CatalogItem?>,
  private val overlay: MutableState<NOverlay>
) {
  @Composable
  public operator fun invoke() {
    Box(
      modifier = nLayer(with(scope) { Modifier.weight(1f).fillMaxWidth() },
          nav.content, FocusDirection.Left, leftGate),
      contentAlignment = Alignment.TopStart
    ) {
      // Any section other than HOME, LIVE or SETTINGS falls through to NeonGrid, which also gets
      // openItem.
      when (state.section) {
        // Home gets a flag that is true while a detail item is set or any overlay other than NONE
        // is showing. For example, a null detail with overlay SEARCH gives true.
        SunsetSection.HOME -> NeonHome(state, actions, openItem,
            { notice.value = it }, detail.value != null || overlay.value != NOverlay.NONE)
        SunsetSection.LIVE -> NeonLive(state, actions, coordinator, playerVisible)
        SunsetSection.SETTINGS -> NeonSettings(state, actions) { notice.value = it }
        else -> NeonGrid(state, actions, openItem)
      }
    }
  }
}
