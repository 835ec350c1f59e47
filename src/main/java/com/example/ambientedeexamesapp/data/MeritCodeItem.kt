/*
 * Holds one merit code with its name and description text.
 */
package com.example.ambientedeexamesapp.data

data class MeritCodeItem(
    val code: String,
    val name: String,
    val description: String,
)
