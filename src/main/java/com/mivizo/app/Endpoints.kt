package com.mivizo.app

/**
 * Direcciones de los servicios externos. Cada una se lee de la propiedad del sistema
 * `mivizo.<name>` y, sin ella, vale la dirección de producción que se pasa como [default]
 * (una ejecución o un test la apunta a los stand-ins de stubs/ en 127.0.0.1).
 */
object Endpoints {
    /**
     * A set system property always wins; only when it is unset is [default] returned.
     */
    fun of(name: String, default: String): String = System.getProperty("mivizo.$name") ?: default
}
