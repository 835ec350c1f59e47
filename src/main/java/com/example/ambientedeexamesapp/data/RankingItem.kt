/*
 * One ranking row, with integer points and percentage and a subject.
 */
package com.example.ambientedeexamesapp.data

data class RankingItem(
    val position: Int,
    val student: String,
    val points: Int,
    val percentage: Int,
    val subject: String
)
