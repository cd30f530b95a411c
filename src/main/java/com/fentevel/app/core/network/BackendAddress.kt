/*
 * Picks the backend base URL and rebases media links onto it. A saved address yields the default
 * when blank, when it is the bare root of the retired HTTPS endpoint while the default is HTTPS,
 * or, with migration on, when it targets port 3001 on localhost or 10.0.2.2.
 */
package com.fentevel.app.core.network

import java.net.URI

private fun isRetiredHostedEndpoint(uri: URI?): Boolean = uri != null && uri.scheme == "https" && uri.host == "retired-backend.example" && uri.port in setOf(-1, 443) && uri.userInfo == null

fun backendAddress(saved: String?, defaultUrl: String, migrateDevelopmentAddress: Boolean): String {
    if (saved.isNullOrBlank()) return defaultUrl
    // An unparsable saved string becomes null here, so neither replacement check matches and the
    // saved text is returned unchanged.
    val uri = runCatching { URI(saved) }.getOrNull()
    if (defaultUrl.startsWith("https://") && isRetiredHostedEndpoint(uri) && (uri?.path ?: "") in listOf("", "/") && uri?.query == null && uri?.fragment == null) return defaultUrl
    val developmentEndpoint =
        (uri?.host in listOf("", "localhost", "10.0.2.2") || (defaultUrl.startsWith("https://") && uri?.host == "")) &&
            uri != null && uri.port == 3001
    return if (migrateDevelopmentAddress && developmentEndpoint) defaultUrl else saved
}

fun backendMediaUrl(url: String, hostUrl: String): String {
    val uri = runCatching { URI(url) }.getOrElse { return url }
    val retiredHostedEndpoint = isRetiredHostedEndpoint(uri) &&
        uri.rawPath?.startsWith("/api/") == true
    val developmentEndpoint = uri.scheme in listOf("http", "https") &&
        uri.host in setOf("localhost", "", "10.0.2.2", "") && uri.port == 3001
    if (!retiredHostedEndpoint && !developmentEndpoint) return url
    val backend = hostUrl.trimEnd('/')
    val path = uri.rawPath ?: ""
    val query = uri.rawQuery?.let { "?$it" } ?: ""
    return backend + path + query
}
