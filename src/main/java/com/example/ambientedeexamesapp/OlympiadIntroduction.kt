/*
 * Holds the built-in Portuguese introduction to the olympiad. It covers the 30-question format,
 * eligibility (four tests at 30% or 270 points in one day) and merit grant amounts by place and
 * subject. It also notes that in-app ads only earn study lives.
 */
package com.example.ambientedeexamesapp

internal const val OLYMPIAD_INTRODUCTION =
    "A Olimpíada Académica é composta por 30 questões de cinco alternativas por resposta e nível de dificuldade única. Para ser elegível, precisas de concluir 4 testes com aproveitamento mínimo de 30% ou alcançar 270 pontos no mesmo dia, podendo combinar disciplinas.\n\n" +
            "Conforme os critérios e regulamentos da edição geridos pela Companhia Horizonte nos canais específicos, os destaques elegíveis podem receber apoio de bolsa de mérito académico de 60 MT para o 1.º lugar e 40 MT para o 2.º lugar, bem como bolsa de mérito de 30 MT para o 3.º e 4.º lugares, por disciplinas, sujeitas à verificação de desempenho, consistência nos testes anteriores e condições divulgadas pela organização.\n\n" +
            "Os anúncios no aplicativo destinam-se exclusivamente a ganhar vidas para estudar e não estão vinculados à atribuição de bolsas de mérito."
