package com.example.ambientedeexamesapp

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ambientedeexamesapp.ui.theme.border
import com.example.ambientedeexamesapp.ui.theme.muted

@Composable
private fun HomeScreen(onMore: () -> Unit) {
    // Filling the whole screen lets Center place the hint in the middle.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Text(
            "Abra o menu para aceder às funcionalidades.",
            color = muted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

@Composable
private fun PortalCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(28.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        border = BorderStroke(1.dp, border)
    ) {
        Column(
            modifier = Modifier.padding(22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content
        )
    }
}
@Composable
private fun PreExamsScreen() {
        // The message starts non-null, so the notice is passed to the popup on the first
        // composition; remember keeps the dismissal across recompositions, but the notice returns
        // whenever this screen re-enters composition.
        var message by remember {
        mutableStateOf<UserMessage?>(
            UserMessage(
                "As datas e os detalhes serão publicados na área Editais.",
                title = "Pré-Exames em breve"
            )
        )
    }
    LazyColumn(contentPadding = PaddingValues(start = 14.dp, top = 18.dp, end = 14.dp, bottom = 30.dp)) {
        item { Text("Pré-Exames ao CBMTE", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black) }
    }
    // Dismissing clears the remembered message, and the popup is called after the list so it is
    // emitted last.
    UserMessagePopup(message) { message = null }
}
