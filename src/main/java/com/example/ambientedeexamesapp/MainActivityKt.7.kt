package com.example.ambientedeexamesapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.example.ambientedeexamesapp.data.ExamApi
import com.example.ambientedeexamesapp.data.OlympiadItem
import com.example.ambientedeexamesapp.data.userErrorMessage

/**
 * The first entry is the level selected on first display.
 */
private val levels = listOf(
    EducationLevel("secundario", "Ensino secundário"),
    EducationLevel("tecnico", "Ensino técnico"),
    EducationLevel("superior", "Ensino superior")
)

// Loads the olympiads for the chosen education level and shows them in a list.
@Composable
private fun LegacyOlympiadsScreen() {
    var level by remember { mutableStateOf(levels.first()) }
    var data by remember { mutableStateOf<List<OlympiadItem>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var message by remember { mutableStateOf<UserMessage?>(null) }

    // Keyed on the level id, so picking another level cancels the running load and starts a new
    // one; the previous list stays visible until the new load succeeds.
    LaunchedEffect(level.id) {
        loading = true
        runCatching { ExamApi.olympiads(level.id) }
            .onSuccess {
                data = it
                loading = false
                // An empty result is not an error: the list stays empty and an informational
                // notice is shown.
                if (it.isEmpty()) message = UserMessage("Nenhuma olimpíada publicada para este ensino.")
            }
            .onFailure {
                loading = false
                message = UserMessage(userErrorMessage(it, "Não foi possível carregar. Tente novamente."), MessageKind.ERROR)
            }
    }

    LazyColumn(
        contentPadding = PaddingValues(start = 14.dp, top = 18.dp, end = 14.dp, bottom = 30.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item { LegacyOlympiadsStatus(loading) }
        item { LegacyOlympiadsLevelPicker(level) { level = it } }
        // Item ids must be unique in one response, since the list rejects duplicate keys.
        items(data, key = { it.id }) { item ->
            LegacyOlympiadItem(item)
        }
    }
    // Dismissing clears the message, which hides the popup.
    UserMessagePopup(message) { message = null }
}
