package com.mivizo.app

/**
 * File-level state lives for the whole process, so it outlasts activity recreation.
 */
private var introPlayed = false
