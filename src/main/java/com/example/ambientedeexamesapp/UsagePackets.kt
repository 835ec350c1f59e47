/*
 * Numbers usage packets and holds one pending until acknowledge clears it.
 */
package com.example.ambientedeexamesapp

class UsagePackets(private val startedAt: Long) {
    private var sequence = 0
    private var pending: UsagePacket? = null
    /**
     * While a packet is pending, it is returned and the new arguments are ignored; an elapsed time
     * before startedAt clamps to zero.
     */
    fun prepare(now: Long, screen: String, ended: Boolean = false) = pending ?: UsagePacket(
        ++sequence, (now - startedAt).coerceAtLeast(0), screen, ended
    ).also { pending = it }
    fun acknowledge(packet: UsagePacket) { if (pending == packet) pending = null }
}
