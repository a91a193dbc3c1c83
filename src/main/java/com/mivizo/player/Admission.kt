package com.mivizo.player

/** Session-creation result plus exactly what must happen to audio as a consequence. */
data class Admission(
    val accepted: Boolean,
    val reason: RejectionReason? = null,
    val audioCommands: List<AudioCommand> = emptyList(),
)
