package com.example.ambientedeexamesapp

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Placeholder screen for a feature with no published content yet.
@Composable
private fun EmptyFeatureScreen(title: String, description: String) {
    // The notice is shown once as a popup until the user dismisses it.
    var handledError by remember {
        // The message starts non-null, so the popup appears on first composition. remember keeps a
        // dismissal across recompositions only, so it returns when the screen re-enters
        // composition.
        mutableStateOf<UserMessage?>(UserMessage("Nenhum conteúdo publicado neste momento."))
    }
    LazyColumn(contentPadding = PaddingValues(start = 14.dp, end = 14.dp, top = 18.dp, bottom = 30.dp)) {
        item {
            PortalCard {
                Text(title, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(description, color = FG2, lineHeight = 21.sp)
                Surface(shape = RoundedCornerShape(14.dp), color = Surface2) {
                    // The same text stays inline, so the notice is still visible after the popup
                    // is dismissed.
                    Text("Nenhum conteúdo publicado neste momento.", color = FG2, modifier = Modifier.padding(18.dp))
                }
            }
        }
    }
    // Clearing the state is the only write; nothing sets it again.
    UserMessagePopup(handledError) { handledError = null }
}
