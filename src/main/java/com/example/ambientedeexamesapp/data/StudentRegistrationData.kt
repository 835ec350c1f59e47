/*
 * Holds a student's sign-up form values and builds a string map from them, trimming the name and
 * email, lowercasing the email and reducing the phone with registrationPhone.
 */
package com.example.ambientedeexamesapp.data

data class StudentRegistrationData(
    val name: String,
    val email: String,
    val contact: String,
    val password: String,
    val birthYear: String = "",
    val province: String = "",
    val sex: String = ""
) {
    fun payload(): Map<String, String> = buildMap {
        put("name", name.trim())
        put("email", email.trim().lowercase())
        put("contact", registrationPhone(contact))
        put("password", password)
        // Optional fields are added only when non-blank, and province is sent under the key
        // "location".
        if (birthYear.isNotBlank()) put("birthYear", birthYear)
        if (province.isNotBlank()) put("location", province)
        if (sex.isNotBlank()) put("sex", sex)
    }
}
