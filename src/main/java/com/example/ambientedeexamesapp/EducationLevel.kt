package com.example.ambientedeexamesapp

// An education level: the id the API takes as "nivel" and its label.
data class EducationLevel(val id: String, val label: String)
