/*
 * Pairs user-facing text with a kind, and derives a default title from that kind.
 */
package com.example.ambientedeexamesapp

/** Mensagem visível ao usuário. */
data class UserMessage(
    val text: String,
    val kind: MessageKind = MessageKind.INFO,
    val title: String = when (kind) {
        MessageKind.INFO -> "Informação"
        MessageKind.SUCCESS -> "Tudo certo"
        MessageKind.ERROR -> "Erro"
    },
)
