/*
 * Routes uploaded PDF links on a known origin through the portal's PDF endpoint; any other URL
 * passes through unchanged.
 */
package com.example.ambientedeexamesapp.data

import java.net.URI
import java.net.URLEncoder

// PDFs uploaded to one of our own origins are served through the portal's PDF endpoint.
internal fun pdfDownloadUrl(
    absoluteUrl: String,
    filesBase: String,
    portalBase: String,
): String {
    // Unparsable URLs come back as is instead of throwing.
    val document = runCatching { URI(absoluteUrl) }.getOrNull() ?: return absoluteUrl
    val origins = listOf(filesBase, portalBase).mapNotNull { raw -> runCatching { URI(raw) }.getOrNull() }
    // Ports must match exactly, so an explicit 443 differs from an omitted port (-1).
    val ownUpload = document.scheme in listOf("http", "https") &&
        document.userInfo == null &&
        document.rawQuery == null &&
        document.path.orEmpty().startsWith("/uploads/") &&
        document.path.orEmpty().endsWith(".pdf", ignoreCase = true) &&
        origins.any { origin ->
            !origin.host.isNullOrBlank() &&
                origin.host.equals(document.host, ignoreCase = true) &&
                origin.port == document.port
        }
    if (!ownUpload) return absoluteUrl

    val path = document.path
    // Form encoding turns each slash into %2F and spaces into plus signs.
    val encodedPath = URLEncoder.encode(path, "UTF-8")
    return "${portalBase.trimEnd('/')}/api/files/pdf?path=$encodedPath"
}
