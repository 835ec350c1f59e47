/*
 * Checks the form validators, which return a message for bad input and null for acceptable input,
 * with a failing case and, where shown, a passing case per field.
 */
package com.example.ambientedeexamesapp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FormValidationTest {
    @Test
    fun fieldChecks() {
        assertEquals("Preencha o nome.", requiredField(" ", "o nome"))
        assertEquals("Informe um email válido.", emailFieldError("ana@x"))
        assertNull(emailFieldError("ana@x.co"))
        assertEquals("Use 8 a 128 caracteres, com maiúscula, minúscula, número e símbolo.", newPasswordError("abcdefgh"))
        assertNull(newPasswordError("Abcdef1!"))
        assertEquals("As palavras-passe não coincidem.", confirmationError("a", "b"))
        assertEquals("Informe os 6 dígitos do código.", codeFieldError("12345"))
        assertNull(codeFieldError("123456"))
        assertEquals("O número M-Pesa deve começar por 84 ou 85.", phoneFieldError("861234567", "mpesa"))
        assertEquals("O número e-Mola deve começar por 86 ou 87.", phoneFieldError("841234567", "emola"))
        assertEquals("Informe um número com 9 dígitos.", phoneFieldError("84123"))
        // With no provider given, any 9-digit number passes, even one starting with 86.
        assertNull(phoneFieldError("861234567"))
        assertNull(birthYearError("", 2026))
        assertEquals("Informe um ano válido.", birthYearError("2030", 2026))
    }
}
