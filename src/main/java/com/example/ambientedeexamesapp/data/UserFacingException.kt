package com.example.ambientedeexamesapp.data

import java.io.IOException

/** IOException com uma mensagem já segura para apresentação pela interface. */
class UserFacingException(
    message: String,
    cause: Throwable? = null
) : IOException(safeDisplayMessage(message), cause)
