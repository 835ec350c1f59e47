/*
 * Records a pending lives purchase's request id and optional operation id.
 */
package com.example.ambientedeexamesapp.data

data class PendingLivesPurchase(
    val requestId: String,
    val operationId: String? = null,
)
