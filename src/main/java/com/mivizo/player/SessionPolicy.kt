/*
 * Tracks admitted session keys under one lock, with a capacity built from account and device
 * limits and at most one key chosen for audio. Each change returns audio commands that mute
 * everything and then unmute the current audio key.
 */
package com.mivizo.player

/**
 * Android-free admission, eviction, and isolated-audio policy for one multi-session playback host.
 */
class SessionPolicy(accountLimit: Int? = null, deviceLimit: Int? = null) {
    private val monitor = Any()
    /**
     * Insertion order decides which keys survive a capacity cut and which key inherits audio.
     */
    private val keys = LinkedHashSet<String>()
    private var limit = safeCapacity(accountLimit, deviceLimit)
    private var selectedAudio: String? = null

    val capacity: Int get() = synchronized(monitor) { limit }
    val audioKey: String? get() = synchronized(monitor) { selectedAudio }

    /** Reserves one session key atomically. */
    fun register(key: String): Admission = synchronized(monitor) {
        require(key.isNotBlank()) { "Session key must not be blank" }
        when {
            keys.contains(key) -> Admission(false, RejectionReason.DUPLICATE)
            // Duplicates are checked first, so a repeated key reports DUPLICATE even when the host
            // is full.
            keys.size >= limit -> Admission(false, RejectionReason.LIMIT)
            else -> {
                keys += key
                if (selectedAudio == null) selectedAudio = key
                Admission(true, audioCommands = audioTransition())
            }
        }
    }

    fun selectAudio(key: String): List<AudioCommand> = synchronized(monitor) {
        if (!keys.contains(key)) return emptyList()
        selectedAudio = key
        audioTransition()
    }

    fun remove(key: String): List<AudioCommand> = synchronized(monitor) {
        if (!keys.remove(key)) return emptyList()
        // Audio passes to the oldest remaining key, or becomes null when none remain.
        if (selectedAudio == key) selectedAudio = keys.firstOrNull()
        audioTransition()
    }

    /** Applies new limits immediately, keeping the selected stream when capacity is at least 2. */
    fun adjustLimits(accountLimit: Int?, deviceLimit: Int?): LimitChange = synchronized(monitor) {
        limit = safeCapacity(accountLimit, deviceLimit)
        // With keys A, B, C and D, D selected and a limit of 2, this keeps {A, B}. The
        // selected-key step below turns it into {A, D}.
        val retained = keys.take(limit).toMutableSet()
        selectedAudio?.let { selected ->
            if (limit >= 2 && !retained.contains(selected)) {
                retained.remove(retained.last())
                retained += selected
            }
        }
        // Newest keys are evicted first, so the example above gives [C, B].
        val evicted = keys.filterNot(retained::contains).asReversed()
        keys.removeAll(evicted.toSet())
        if (selectedAudio !in keys) selectedAudio = keys.firstOrNull()
        LimitChange(evicted, audioTransition())
    }

    fun stop(): List<AudioCommand> = synchronized(monitor) {
        keys.clear()
        selectedAudio = null
        listOf(AudioCommand.MuteAll)
    }

    private fun audioTransition(): List<AudioCommand> =
        buildList {
            // Muting comes first, so once the commands are applied in order only the selected key
            // plays.
            add(AudioCommand.MuteAll)
            selectedAudio?.let { add(AudioCommand.Unmute(it)) }
        }

    private fun safeCapacity(accountLimit: Int?, deviceLimit: Int?): Int =
        minOf(accountLimit?.takeIf { it >= 0 } ?: 1, deviceLimit?.takeIf { it > 0 } ?: 1, 4)
}
