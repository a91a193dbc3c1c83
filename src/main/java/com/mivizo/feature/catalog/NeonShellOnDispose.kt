/*
 * Clears the shared FocusRecovery handler when the owning disposable effect is disposed.
 */
package com.mivizo.feature.catalog

import androidx.compose.runtime.DisposableEffectResult

public class NeonShellOnDispose : DisposableEffectResult {
  override fun dispose() {
    FocusRecovery.handler = null
  }
}
