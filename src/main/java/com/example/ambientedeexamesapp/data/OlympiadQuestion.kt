/*
 * Pairs one question's text with its list of answer options.
 */
package com.example.ambientedeexamesapp.data

data class OlympiadQuestion(
    val text: String,
    val options: List<String>,
)
