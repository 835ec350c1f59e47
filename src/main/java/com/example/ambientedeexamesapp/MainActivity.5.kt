package com.example.ambientedeexamesapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ambientedeexamesapp.data.ContentItem
import com.example.ambientedeexamesapp.ui.theme.accent
import com.example.ambientedeexamesapp.ui.theme.foreground
import com.example.ambientedeexamesapp.ui.theme.muted
import com.example.ambientedeexamesapp.ui.theme.primaryDark
import com.example.ambientedeexamesapp.ui.theme.surfaceStrong

// One content card: a PDF badge, the title and meta line, and a button that opens the
// document viewer, or a note when no file is published yet.
@Composable
fun ContentCard(item: ContentItem, open: (String) -> Unit) {
    val context = LocalContext.current
    // Non-null while the viewer is open. Plain remember keeps it across recompositions but not
    // across configuration changes, so an open viewer closes on rotation.
    var viewerUrl by remember { mutableStateOf<String?>(null) }
    PortalCard {
        Row(verticalAlignment = Alignment.Top) {
            Box(
                Modifier
                    .size(42.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(surfaceStrong),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "PDF",
                    color = primaryDark,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                // A blank title falls back to the subject.
                Text(
                    item.title.ifBlank { item.subject },
                    color = foreground,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // Blank parts are dropped before joining, so there is never a leading, trailing or
                // doubled separator. For example, "9A", "" and "Math" give "9A • Math". If all
                // three are blank, the line is empty.
                Text(
                    listOf(item.className, item.subject, item.year).filter { it.isNotBlank() }.joinToString(" • "),
                    modifier = Modifier.padding(top = 5.dp),
                    color = muted,
                    fontSize = 13.sp
                )
            }
        }
        // The button and the note below are mutually exclusive: exactly one shows, depending on
        // fileUrl.
        item.fileUrl?.let { href ->
            Button(
                onClick = { viewerUrl = href },
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                shape = RoundedCornerShape(50),
                colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = primaryDark)
            ) {
                Text("Abrir documento")
            }
        }
        if (item.fileUrl == null) Text("Documento ainda não publicado.", Modifier.padding(top = 12.dp), color = muted)
        // Dismissing the dialog resets the state to null, which removes it from composition. The
        // button can then open it again.
        viewerUrl?.let { href -> PdfDocumentDialog(href, item.title) { viewerUrl = null } }
    }
}
