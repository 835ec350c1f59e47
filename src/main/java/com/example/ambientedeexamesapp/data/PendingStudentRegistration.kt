/*
 * Keeps a student's registration data together with its email challenge.
 */
package com.example.ambientedeexamesapp.data

data class PendingStudentRegistration(
    val data: StudentRegistrationData,
    val challenge: EmailChallenge,
)
