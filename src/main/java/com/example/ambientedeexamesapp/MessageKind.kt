/*
 * Severity of a user message: informational, success or error.
 */
package com.example.ambientedeexamesapp

enum class MessageKind { INFO, SUCCESS, ERROR }
