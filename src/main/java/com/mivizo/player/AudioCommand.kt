package com.mivizo.player

/** What the coordinator must do to the players' volume; MuteAll always comes before an Unmute. */
sealed class AudioCommand {
    object MuteAll : AudioCommand()
    /**
     * Sets only this key's panel to full volume; an unknown key is ignored.
     */
    data class Unmute(val key: String) : AudioCommand()
}
