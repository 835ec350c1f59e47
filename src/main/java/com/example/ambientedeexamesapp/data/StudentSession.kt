/*
 * Bundles a student's email, name, username and token into one immutable value.
 */
package com.example.ambientedeexamesapp.data

data class StudentSession(val email: String, val name: String, val username: String, val token: String)
