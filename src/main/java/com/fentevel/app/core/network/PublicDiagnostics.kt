/*
 * Masks URLs, IPv4-like numbers and /api paths in a message, URLs first, so paths inside them
 * vanish in that pass.
 */
package com.fentevel.app.core.network

object PublicDiagnostics {
    private val url = Regex("""(?i)https?://[^\s\"'<>]+""")
    private val ipv4 = Regex("""\b(?:\d{1,3}\.){3}\d{1,3}\b""")
    private val apiPath = Regex("""/api(?:/[^\s\"'<>]*)?""")

    fun clean(message: String?): String? = message
        ?.replace(url, "[адрес скрыт]")
        ?.replace(ipv4, "[адрес скрыт]")
        ?.replace(apiPath, "[служебный путь скрыт]")
}
