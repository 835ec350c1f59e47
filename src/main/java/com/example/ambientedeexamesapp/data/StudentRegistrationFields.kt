package com.example.ambientedeexamesapp.data

val mozambiqueProvinces = listOf("Cabo Delgado", "Gaza", "Inhambane", "Manica", "Maputo Cidade", "Maputo Província", "Nampula", "Niassa", "Sofala", "Tete", "Zambézia")

/**
 * Inclusive range, giving 46 year strings from "1975" to "2020".
 */
val registrationYears = (1975..2020).map(Int::toString)

// Keeps only ASCII digits, drops a leading "258" country code on 12-digit numbers and caps the result at 9 digits.
fun registrationPhone(value: String): String {
    val digits = value.filter { it in '0'..'9' }
    // Example: "+258 84 123 4567" gives 12 digits, which become "841234567".
    return (if (digits.startsWith("258") && digits.length == 12) digits.drop(3) else digits).take(9)
}
