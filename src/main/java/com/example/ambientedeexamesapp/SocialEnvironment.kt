/*
 * Renders a scrollable screen with a heading, an intro text and two tappable cards, and each card
 * passes a fixed channel URL to openSocialLink. The screen keeps a nullable UserMessage in
 * remembered state. openSocialLink writes to that state through a callback when the view intent
 * cannot be launched, and UserMessagePopup receives it, with dismissal resetting it to null. A
 * successful launch leaves the state unchanged, so no popup content is produced on the happy path.
 */
package com.example.ambientedeexamesapp

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.ambientedeexamesapp.ui.theme.Accent
import com.example.ambientedeexamesapp.ui.theme.Muted
import com.example.ambientedeexamesapp.ui.theme.PrimaryDark

/**
 * Opened by the second card; it goes through Uri.parse into an ACTION_VIEW intent, so any
 * installed app registered for this https link may handle it.
 */
const val FACEBOOK_PAGE_URL = "https://www.facebook.com/profile.php?id=100000000000000"

/**
 * Opened by the first card through the same ACTION_VIEW path as the Facebook link.
 */
const val WHATSAPP_CHANNEL_URL =
    "https://whatsapp.com/channel/EXAMPLECHANNEL000000000"

@Composable
fun SocialEnvironmentScreen() {
    // Read during composition and captured by the click lambdas, because the clicks run later,
    // outside composition, where LocalContext cannot be read.
    val context = LocalContext.current
    // Null means there is nothing for the popup to show. remember keeps the value across
    // recompositions but not across a configuration change.
    var userMessage by remember { mutableStateOf<UserMessage?>(null) }

    // verticalScroll comes before padding, so the 18dp inset belongs to the scrolled content and
    // moves with it rather than framing the viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Ambiente Social",
            color = PrimaryDark,
            style = MaterialTheme.typography.headlineMedium
        )
        Text(
            "Acompanhe as novidades, os regulamentos e as comunicações do Ambiente de Exames nos nossos canais oficiais.",
            color = Muted
        )

        // The Card overload with onClick makes the whole card the tap target. Failures are routed
        // into userMessage instead of being thrown to the caller.
        Card(
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                openSocialLink(
                    context = context,
                    onUserMessage = { userMessage = it },
                    url = WHATSAPP_CHANNEL_URL
                )
            },
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text("Canal do WhatsApp", color = Accent, style = MaterialTheme.typography.labelMedium)
                Text(
                    "Aceder ao nosso canal",
                    color = PrimaryDark,
                    style = MaterialTheme.typography.titleLarge
                )
                Text(
                    "O nosso canal do WhatsApp divulga actualizações importantes, comunicações institucionais e novidades sobre o Ambiente de Exames. Clique no botão abaixo para ler as mensagens e acompanhar o conteúdo disponível.",
                    color = Muted
                )
            }
        }

        Card(
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                openSocialLink(
                    context = context,
                    onUserMessage = { userMessage = it },
                    url = FACEBOOK_PAGE_URL
                )
            },
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text("Comunicados Aula de Reforço", color = Accent, style = MaterialTheme.typography.labelMedium)
                Text(
                    "Aceder à nossa página institucional no Facebook",
                    color = PrimaryDark,
                    style = MaterialTheme.typography.titleLarge
                )
                Text(
                    "Na nossa página do Facebook divulgamos regulamentos, comunicados institucionais e novidades sobre o Ambiente de Exames. Clique no botão abaixo para o aceder",
                    color = Muted
                )
            }
        }
    }

    // Emitted after the Column, so it sits outside the scrolling content. onDismiss clears the
    // state, so a later failure sets a fresh value again.
    UserMessagePopup(
        message = userMessage,
        onDismiss = { userMessage = null }
    )
}

// Opens the link in an external app; reports a message when no app can handle it.
private fun openSocialLink(
    context: Context,
    onUserMessage: (UserMessage) -> Unit,
    url: String
) {
    // Uri.parse does not validate its input, so only failures raised by startActivity reach the
    // handlers below. Any other exception type propagates.
    try {
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // Throws ActivityNotFoundException when no installed app resolves the intent, which leads
        // to the install-a-browser message.
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        onUserMessage(
            UserMessage(
                "Não foi possível abrir este canal. Instale um navegador e tente novamente.",
                MessageKind.ERROR
            )
        )
    } catch (_: SecurityException) {
        // A SecurityException from the launch is reported with a retry message instead of crashing
        // the screen.
        onUserMessage(
            UserMessage("Não foi possível abrir este canal agora. Tente novamente.", MessageKind.ERROR)
        )
    }
}
