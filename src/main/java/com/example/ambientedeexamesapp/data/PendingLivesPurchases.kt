/*
 * Defines storage for a pending lives purchase keyed by email and provider; every operation may
 * throw on I/O failure or a missing hashing algorithm.
 */
package com.example.ambientedeexamesapp.data

import java.io.IOException
import java.security.NoSuchAlgorithmException

interface PendingLivesPurchases {
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun read(email: String, provider: String): PendingLivesPurchase?

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun save(email: String, provider: String, purchase: PendingLivesPurchase)

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun clear(email: String, provider: String, requestId: String)
}
