/*
 * Models update lifecycle states; every state except Idle carries the update info and mandatory
 * flag, plus progress, a downloaded file, or a failure message.
 */
package com.mivizo.app

import java.io.File

sealed class UpdateState {
    object Idle : UpdateState()
    data class Available(override val info: UpdateInfo, override val mandatory: Boolean) : UpdateState()
    data class Downloading(override val info: UpdateInfo, override val mandatory: Boolean, val progress: Float) : UpdateState()
    data class Ready(override val info: UpdateInfo, override val mandatory: Boolean, val file: File, val needsPermission: Boolean) : UpdateState()
    data class Failed(override val info: UpdateInfo, override val mandatory: Boolean, val message: String) : UpdateState()

    /**
     * These defaults serve Idle, so callers can read info and mandatory on any state.
     */
    open val info: UpdateInfo?
        get() = null
    open val mandatory: Boolean
        get() = false
}
