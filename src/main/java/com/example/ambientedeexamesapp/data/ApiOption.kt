package com.example.ambientedeexamesapp.data

// One catalogue choice from the API: its id and the name shown.
data class ApiOption(val id: String, val name: String)
