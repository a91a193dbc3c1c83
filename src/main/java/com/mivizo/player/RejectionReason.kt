package com.mivizo.player

/** Why SessionPolicy refused a session. */
enum class RejectionReason { DUPLICATE, LIMIT }
