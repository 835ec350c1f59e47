/*
 * Turns a blocking HttpURLConnection call into a suspending one, so that cancelling the coroutine
 * can cut off a request that is still running.
 */
package com.example.ambientedeexamesapp.data

import java.net.HttpURLConnection
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

// Runs the blocking block; cancelling the coroutine disconnects the connection, which is always closed afterwards.
suspend fun <T> withCancellableConnection(connection: HttpURLConnection, block: () -> T): T {
    return suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { connection.disconnect() }
        // The block runs on the calling thread and holds it until it returns or throws.
        try {
            val result = block()
            // Resumes only while still active, so a result that arrives after cancellation is
            // dropped.
            if (continuation.isActive) continuation.resume(result)
        } catch (error: Throwable) {
            if (continuation.isActive) continuation.resumeWithException(error)
        } finally {
            // Runs on success, on failure and after cancellation, so disconnect may be called
            // twice.
            connection.disconnect()
        }
    }
}
