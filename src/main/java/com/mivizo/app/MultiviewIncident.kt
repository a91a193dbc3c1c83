/*
 * Declares a RuntimeException subclass that carries only a message.
 */
package com.mivizo.app

class MultiviewIncident(message: String) : RuntimeException(message)
