/*
 * Keeps one pending lives purchase per email and provider pair in app-private SharedPreferences,
 * keyed by a SHA-256 hex digest of the pair. Construction and each read delete entries that fail
 * to parse and rewrite those stored differently from their re-encoding; saves commit synchronously
 * and throw on failure, and clears need a matching requestId.
 */
package com.example.ambientedeexamesapp.data

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.security.MessageDigest

class DevicePendingLivesPurchases(context: Context) : PendingLivesPurchases {
    private val preferences = context.applicationContext.getSharedPreferences(
        "pending_lives_purchases",
        Context.MODE_PRIVATE,
    )

    init {
        // Drop unparsable entries and rewrite the rest in their minimal encoded form.
        val editor = preferences.edit()
        var changed = false
        preferences.all.forEach { (key, value) ->
            val cleaned = (value as? String)
                ?.let { stored -> parsePendingLivesPurchase(stored)?.let(::encodePendingLivesPurchase) }
            if (cleaned == null) {
                editor.remove(key)
                changed = true
            } else if (cleaned != value) {
                editor.putString(key, cleaned)
                changed = true
            }
        }
        if (changed) editor.apply()
    }

    private fun key(email: String, provider: String): String {
        // Both values are joined with a pipe before hashing, giving a 64-character lowercase hex
        // key.
        val bytes = MessageDigest.getInstance("SHA-256").digest("$email|$provider".toByteArray())
        return bytes.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    override fun read(email: String, provider: String): com.example.ambientedeexamesapp.data.PendingLivesPurchase? {
        val saved = preferences.getString(key(email, provider), null) ?: return null
        val purchase = parsePendingLivesPurchase(saved)
        if (purchase == null) {
            preferences.edit().remove(key(email, provider)).apply()
            return null
        }
        val encoded = encodePendingLivesPurchase(purchase)
        if (saved != encoded) {
            // Rewriting is best effort: runCatching swallows a failed save, and the parsed
            // purchase is still returned.
            runCatching { save(email, provider, purchase) }
        }
        return purchase
    }

    override fun save(email: String, provider: String, purchase: com.example.ambientedeexamesapp.data.PendingLivesPurchase) {
        val value = encodePendingLivesPurchase(purchase)
        // commit blocks and reports whether the write landed, which apply would not.
        if (!preferences.edit().putString(key(email, provider), value).commit()) {
            throw IOException("Não foi possível preparar o pedido. Tente novamente.")
        }
    }

    override fun clear(email: String, provider: String, requestId: String) {
        // Going through read also applies its cleanup; a missing entry or another requestId leaves
        // storage untouched.
        if (read(email, provider)?.requestId == requestId) {
            preferences.edit().remove(key(email, provider)).apply()
        }
    }
}
