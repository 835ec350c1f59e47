/*
 * Checks form inputs one at a time. Each function returns the Portuguese message for the first
 * rule the value breaks, or null when the value passes, so callers can show the text directly
 * beside a field.
 */
package com.example.ambientedeexamesapp

internal fun requiredField(value: String, label: String): String? =
    if (value.isBlank()) "Preencha $label." else null

internal fun emailFieldError(value: String): String? = when {
    value.isBlank() -> "Preencha o email."
    value.trim().length > 160 || !value.trim().matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")) ->
        "Informe um email válido."
    else -> null
}

internal fun newPasswordError(value: String): String? = when {
    value.isBlank() -> "Preencha a palavra-passe."
    // Lookaheads require at least one lowercase letter, one uppercase letter, one digit and one
    // non-alphanumeric character, in a total length of 8 to 128. "Abcdef1!" passes. "abcdef1!"
    // fails because it has no uppercase letter.
    !value.matches(Regex("^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)(?=.*[^A-Za-z0-9]).{8,128}$")) ->
        "Use 8 a 128 caracteres, com maiúscula, minúscula, número e símbolo."
    else -> null
}

internal fun confirmationError(password: String, confirmation: String): String? = when {
    confirmation.isBlank() -> "Confirme a palavra-passe."
    password != confirmation -> "As palavras-passe não coincidem."
    else -> null
}

internal fun codeFieldError(value: String): String? =
    if (value.matches(Regex("^[0-9]{6}$"))) null else "Informe os 6 dígitos do código."

internal fun phoneFieldError(value: String, provider: String? = null): String? = when {
    value.isBlank() -> "Preencha o número de celular."
    !value.matches(Regex("^[0-9]{9}$")) -> "Informe um número com 9 dígitos."
    // The provider prefix is checked only after the nine-digit rule passes. "841234567" is valid
    // for mpesa. "861234567" fails for mpesa but passes for emola. A null or any other provider
    // skips the prefix check.
    provider == "mpesa" && !value.startsWith("84") && !value.startsWith("85") ->
        "O número M-Pesa deve começar por 84 ou 85."
    provider == "emola" && !value.startsWith("86") && !value.startsWith("87") ->
        "O número e-Mola deve começar por 86 ou 87."
    else -> null
}

internal fun birthYearError(value: String, currentYear: Int): String? = when {
    value.isBlank() -> null
    // A blank value is accepted, so the field is optional. Otherwise the value must be exactly
    // four characters that parse to a year from 1900 to currentYear. A value that does not parse
    // gives null, which is not in the range and so fails.
    value.length != 4 || value.toIntOrNull() !in 1900..currentYear -> "Informe um ano válido."
    else -> null
}
