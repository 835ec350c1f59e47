/*
 * Stores a pending lives purchase as "requestId|operationId" text and parses it back.
 */
package com.example.ambientedeexamesapp.data

internal fun encodePendingLivesPurchase(purchase: PendingLivesPurchase): String =
    listOf(purchase.requestId, purchase.operationId.orEmpty()).joinToString("|")

internal fun parsePendingLivesPurchase(value: String): PendingLivesPurchase? {
    val parts = value.split("|")
    // Accepts two or four parts with a numeric first part. "12|" gives a null operation, and
    // "12|a|b|34" takes 34 from the fourth part.
    if (parts.size !in setOf(2, 4) || !Regex("^\\d+$").matches(parts[0])) return null
    val operation =
        parts.getOrNull(if (parts.size == 4) 3 else 1)?.takeIf { it.matches(Regex("^\\d+$")) }
    return PendingLivesPurchase(parts[0], operation)
}
