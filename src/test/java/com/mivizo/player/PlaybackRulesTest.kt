package com.mivizo.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** SessionPolicy (admission, eviction, one audible session) and RetryPolicy rules. */
class PlaybackRulesTest {
    /**
     * Every audio change is a mute of all sessions followed by an unmute of one key.
     */
    private fun audio(key: String) = listOf(AudioCommand.MuteAll, AudioCommand.Unmute(key))

    @Test
    fun admissionAndAudio() {
        val policy = SessionPolicy(accountLimit = 2, deviceLimit = 4)
        assertEquals(audio("a"), policy.register("a").audioCommands)
        // A second session never takes the audio by itself.
        assertEquals(audio("a"), policy.register("b").audioCommands)
        // A key already registered reports DUPLICATE even when the policy is full, so the
        // duplicate check comes first.
        assertEquals(RejectionReason.DUPLICATE, policy.register("a").reason)
        assertEquals(RejectionReason.LIMIT, policy.register("c").reason)
        assertEquals(audio("b"), policy.selectAudio("b"))
        // An unknown key changes nothing and gives no commands.
        assertEquals(emptyList<AudioCommand>(), policy.selectAudio("zz"))
        // Removing the audible session hands the audio to the oldest one left.
        assertEquals(audio("a"), policy.remove("b"))
        assertEquals(listOf(AudioCommand.MuteAll), policy.stop())
        assertEquals(null, policy.audioKey)
    }

    @Test
    fun capacity() {
        // Even with limits of 6 and 5 the capacity is 4; null, negative or zero limits give 1, yet
        // an account limit of 0 still refuses every session.
        assertEquals(4, SessionPolicy(6, 5).capacity)
        assertEquals(1, SessionPolicy(null, null).capacity)
        assertEquals(1, SessionPolicy(-3, 4).capacity)
        assertEquals(1, SessionPolicy(3, 0).capacity)
        val blocked = SessionPolicy(0, 4)
        assertEquals(RejectionReason.LIMIT, blocked.register("a").reason)
    }

    @Test
    fun lowerLimitsEvictNewestAndKeepTheAudibleStream() {
        val policy = SessionPolicy(4, 4)
        listOf("a", "b", "c", "d").forEach { policy.register(it) }
        policy.selectAudio("d")
        val two = policy.adjustLimits(2, 4)
        // With two places the newest are evicted first, c then b; d stays because it is audible, a
        // because it is oldest.
        assertEquals(listOf("c", "b"), two.evictedKeys)
        assertEquals(audio("d"), two.audioCommands)
        // With one slot the oldest stream stays and takes the audio.
        val one = policy.adjustLimits(4, 1)
        // With one place even the audible stream goes; the oldest one stays and takes the audio.
        assertEquals(listOf("d"), one.evictedKeys)
        assertEquals(audio("a"), one.audioCommands)
    }

    @Test
    fun retries() {
        // Transport errors: two retries, 1.5 s then 3 s.
        assertTrue(RetryPolicy.shouldRetry(2004, 0, hadRendered = false))
        assertTrue(RetryPolicy.shouldRetry(2001, 1, hadRendered = false))
        // Attempts count from 0, so attempt 2 is refused: two retries at most.
        assertFalse(RetryPolicy.shouldRetry(2001, 2, hadRendered = false))
        assertEquals(1_500L, RetryPolicy.delayMs(1, 2004))
        assertEquals(3_000L, RetryPolicy.delayMs(2, 2004))
        // Decoder failures only after frames rendered, with the longer waits.
        assertFalse(RetryPolicy.shouldRetry(4003, 0, hadRendered = false))
        assertTrue(RetryPolicy.shouldRetry(4003, 0, hadRendered = true))
        assertEquals(2_500L, RetryPolicy.delayMs(1, 4003))
        assertEquals(5_000L, RetryPolicy.delayMs(2, 4003))
        // Parsing errors are never retried.
        assertFalse(RetryPolicy.shouldRetry(3003, 0, hadRendered = true))
        // A rendered run of a minute gives the budget back; an unrendered one does not.
        assertEquals(0, RetryPolicy.effectiveAttempts(2, renderedSinceStart = true, playingMs = 60_000))
        assertEquals(2, RetryPolicy.effectiveAttempts(2, renderedSinceStart = true, playingMs = 59_999))
        assertEquals(2, RetryPolicy.effectiveAttempts(2, renderedSinceStart = false, playingMs = 120_000))
    }
}
