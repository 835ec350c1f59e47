/*
 * Immutable record of one usage report: sequence, elapsed time, screen, end flag.
 */
package com.example.ambientedeexamesapp

data class UsagePacket(val sequence: Int, val elapsedMs: Long, val screen: String, val ended: Boolean)
