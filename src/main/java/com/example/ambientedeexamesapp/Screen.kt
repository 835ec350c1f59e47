/*
 * Lists app screens, each carrying a display label and a one-character symbol.
 */
package com.example.ambientedeexamesapp

/**
 * Declaration order fixes each entry's ordinal and the order that entries() returns.
 */
internal enum class Screen(val label: String, val symbol: String) {
    HOME("Início", "⌂"),
    PROFILE("Meu perfil", "◉"),
    EXAMS("Exames", "▤"),
    PRE_EXAMS("Pré-Exames", "◷"),
    ONLINE("Testes Online", "✓"),
    MATRICES("Matrizes", "▦"),
    NOTICES("Editais", "◫"),
    OLYMPIADS("Olimpíadas", "★"),
    RANKING("Ranking", "↗"),
    REWARDS("Ambiente de Mérito", "◆"),
    SOCIAL("Ambiente Social", "◎")
}
