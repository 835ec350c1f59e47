/*
 * Chooses one of three status labels from the wallet and session states and draws it as small bold
 * white text; the caller supplies the colored background behind it.
 */
package com.example.ambientedeexamesapp

import androidx.compose.material3.Text
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ambientedeexamesapp.data.StudentSession
import com.example.ambientedeexamesapp.data.StudentWallet

@Composable
internal fun OlympiadStatusText(
    walletDelegate: MutableState<StudentWallet?>,
    studentDelegate: MutableState<StudentSession?>,
) {
    // Qualification is checked first, so a wallet flagged qualified wins even when the session is
    // null; a null wallet or a false flag falls through to the session check.
    val statusText = if (walletDelegate.value?.olympiadQualifiedToday == true) {
        "Qualificado à Olimpíada"
    } else if (studentDelegate.value == null) {
        "Entre para verificar"
    } else {
        "Ainda não qualificado"
    }
    Text(
        text = statusText,
        modifier = Modifier.padding(horizontal = 9.dp, vertical = 7.dp),
        color = Color.White,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}
