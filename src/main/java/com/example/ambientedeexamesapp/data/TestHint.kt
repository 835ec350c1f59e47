/*
 * Pairs one question's correct answer with the wallet state that comes with it.
 */
package com.example.ambientedeexamesapp.data

data class TestHint(
    val questionNumber: Int,
    val correctAnswer: String,
    val wallet: StudentWallet
)
