/*
 * Shows PDF content: a full-screen dialog that wraps InlinePdfViewer with a title bar, a per-page
 * renderer that draws one page into a bitmap on the IO dispatcher, and a generic empty-state
 * notice. The page renderer moves through three visible states: loading, the rendered image, or a
 * failure text. Its state resets whenever the file or page index changes.
 */
package com.example.ambientedeexamesapp

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.ambientedeexamesapp.ui.theme.appBackground
import com.example.ambientedeexamesapp.ui.theme.muted
import com.example.ambientedeexamesapp.ui.theme.primaryDark
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// A document opened full screen in the inline viewer, with its title and a close button.
@Composable
fun PdfDocumentDialog(fileUrl: String, title: String, onDismiss: () -> Unit) {
    // The viewer is recorded under "pdf", and page refresh is paused while it is open.
    TrackUsageScreen("pdf")
    PausePageRefresh(true)
    // usePlatformDefaultWidth = false lets the surface take the full screen width instead of the
    // dialog default.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = appBackground) {
            Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(title, Modifier.weight(1f), color = primaryDark, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    TextButton(onClick = onDismiss) { Text("Fechar") }
                }
                // weight(1f) gives the viewer the height left under the title row, and Dp.Infinity
                // lifts its height cap.
                InlinePdfViewer(fileUrl = fileUrl, title = title, maxHeight = Dp.Infinity, modifier = Modifier.weight(1f))
            }
        }
    }
}

// One page, rendered off the main thread at the page's aspect ratio.
@Composable
internal fun PdfPageRender(file: File, pageIndex: Int, title: String, width: Dp, pageRatio: Float) {
    // Keyed on file and page, so a new page starts again from null instead of showing the old
    // bitmap.
    var bitmap by remember(file, pageIndex) { mutableStateOf<Bitmap?>(null) }
    var failed by remember(file, pageIndex) { mutableStateOf(false) }
    // The effect restarts with the same keys. Any exception from rendering, including one on the
    // IO thread, only sets failed.
    LaunchedEffect(file, pageIndex) {
        runCatching { withContext(Dispatchers.IO) { renderPdfPage(file, pageIndex).bitmap } }
            .onSuccess { bitmap = it }
            .onFailure { failed = true }
    }
    // The ratio is clamped to at least 0.1 because aspectRatio needs a positive value. A ratio of
    // 0 becomes a box ten times taller than wide.
    Box(Modifier.width(width).aspectRatio(pageRatio.coerceAtLeast(0.1f)), contentAlignment = Alignment.Center) {
        val page = bitmap
        when {
            // pageIndex is zero-based, so page 0 is labelled "página 1".
            page != null -> Image(page.asImageBitmap(), "$title, página ${pageIndex + 1}", Modifier.fillMaxSize())
            failed -> Text("Não foi possível mostrar a página ${pageIndex + 1}.", color = muted)
            else -> PdfLoading("Página ${pageIndex + 1}")
        }
    }
}

// A notice in place of content, with an optional action.
@Composable
internal fun EmptyState(
    title: String,
    message: String,
    actionLabel: String? = null,
    onAction: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, color = primaryDark, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        // A blank message is omitted, leaving just the title.
        if (message.isNotBlank()) Text(message, color = muted, fontSize = 13.sp)
        // The button appears only when a label is given. The default onAction does nothing.
        if (actionLabel != null) Button(onClick = onAction) { Text(actionLabel) }
    }
}
