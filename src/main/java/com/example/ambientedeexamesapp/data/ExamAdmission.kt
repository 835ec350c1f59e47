/*
 * Holds an exam admission's id, start and expiry times, mode, life cost and wallet.
 */
package com.example.ambientedeexamesapp.data

data class ExamAdmission(
    val id: String,
    val startedAt: Long,
    val expiresAt: Long,
    val mode: String,
    val lifeCost: Int,
    val wallet: StudentWallet,
)
