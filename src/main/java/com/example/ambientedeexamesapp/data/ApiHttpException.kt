/*
 * An IOException for HTTP failures whose message comes from friendlyHttpMessage(status, message),
 * while the status, path and code stay readable as properties.
 */
package com.example.ambientedeexamesapp.data

import java.io.IOException

class ApiHttpException(
    val status: Int,
    val path: String,
    message: String,
    val code: String = ""
) : IOException(friendlyHttpMessage(status, message)) {
}
