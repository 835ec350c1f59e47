package com.example.ambientedeexamesapp.data

// The correction of a submitted attempt: each question's answer beside the correct one.
data class CorrectionSheet(val answers: List<CorrectionItem>)
