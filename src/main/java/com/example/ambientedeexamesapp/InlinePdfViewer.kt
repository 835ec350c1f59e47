/*
 * Downloads an exam PDF to local storage, checks it, and shows its pages in a scrollable card that
 * supports pinch zoom and horizontal panning. InlinePdfViewer runs two chained effects on the IO
 * dispatcher. The first prepares the local file, and the second reads each page's aspect ratio
 * from that file. Only when both succeed does the page list render each page through
 * PdfPageRender. All document state is keyed to fileUrl and reset when fileUrl or reloadKey
 * changes, and the retry button bumps reloadKey to rerun both effects. downloadPdfToCache writes
 * through a temporary ".part" file and only renames it into place after its length and header
 * checks pass, while renderPdfPage rasterises one page at a fixed 1,400-pixel width.
 */
package com.example.ambientedeexamesapp

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ambientedeexamesapp.data.ApiHttpException
import com.example.ambientedeexamesapp.data.ExamApi
import com.example.ambientedeexamesapp.data.userErrorMessage
import com.example.ambientedeexamesapp.ui.theme.border
import com.example.ambientedeexamesapp.ui.theme.primary
import com.example.ambientedeexamesapp.ui.theme.primaryDark
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val PDF_LOG_TAG = "PdfViewer"

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun InlinePdfViewer(
    fileUrl: String,
    title: String,
    maxHeight: Dp = 560.dp,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Recomputed only when fileUrl changes, so recompositions reuse the same resolved URL.
    val virtualFileUrl = remember(fileUrl) {
        ExamApi.pdfUrl(fileUrl)
    }
    // Keying these states to fileUrl gives a new document fresh state on its first composition,
    // before the loading effect has even run.
    var pdfFile by remember(fileUrl) { mutableStateOf<File?>(null) }
    var pageRatios by remember(fileUrl) { mutableStateOf<List<Float>>(emptyList()) }
    var loading by remember(fileUrl) { mutableStateOf(true) }
    var errorMessage by remember(fileUrl) { mutableStateOf("") }
    var reloadKey by remember(fileUrl) { mutableIntStateOf(0) }
    var zoom by remember(fileUrl) { mutableFloatStateOf(1f) }
    var horizontalOffset by remember(fileUrl) { mutableFloatStateOf(0f) }
    // Not keyed to fileUrl because it tracks the layout size rather than the document, and
    // onSizeChanged keeps it current.
    var viewportWidth by remember { mutableFloatStateOf(0f) }
    // Keyed so a new document starts at the top; the transform handler also drives it to turn
    // vertical pans into list scrolling.
    val documentScrollState = remember(fileUrl) { LazyListState() }
    // Horizontal pans stay within the zoomed overflow; vertical pans scroll the page list.
    val pdfZoomState = rememberTransformableState { zoomChange, panChange, _ ->
        val nextZoom = (zoom * zoomChange).coerceIn(1f, 2.5f)
        // Scaling is about the horizontal centre, so the content overflows by half its extra width
        // on each side. For example, a 1,000 px viewport at zoom 2 allows offsets from -500 to
        // 500, and at zoom 1 the offset is pinned to 0.
        val maximumOffset = (viewportWidth * (nextZoom - 1f) / 2f).coerceAtLeast(0f)
        horizontalOffset = (horizontalOffset + panChange.x).coerceIn(-maximumOffset, maximumOffset)
        if (panChange.y != 0f) {
            // The sign is inverted so that a downward finger drag moves the content down,
            // scrolling toward earlier pages.
            documentScrollState.dispatchRawDelta(-panChange.y)
        }
        // Assigned after the clamp so the offset limits above use the new zoom, not the old one.
        zoom = nextZoom
    }

    // Resets every piece of state first, so a retry or a new URL never shows the previous
    // document's pages, error or zoom.
    LaunchedEffect(fileUrl, reloadKey) {
        loading = true
        errorMessage = ""
        pdfFile = null
        pageRatios = emptyList()
        zoom = 1f
        horizontalOffset = 0f

        runCatching {
            withContext(Dispatchers.IO) {
                preparePdfFile(context, virtualFileUrl)
            }
        }.onSuccess { file ->
            pdfFile = file
            loading = false
            Log.d(PDF_LOG_TAG, "PDF pronto: ${file.absolutePath} (${file.length()} bytes)")
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            Log.e(PDF_LOG_TAG, "Falha ao carregar PDF: $virtualFileUrl", throwable)
            errorMessage = throwable.userErrorMessage(
                "Não foi possível abrir o documento. Tente novamente."
            )
            loading = false
        }
    }

    // Runs once the first effect publishes a file; the reset at the start of that effect sets
    // pdfFile to null, which makes this return early.
    LaunchedEffect(pdfFile, reloadKey) {
        val file = pdfFile ?: return@LaunchedEffect
        errorMessage = ""

        runCatching {
            withContext(Dispatchers.IO) {
                readPageAspectRatios(file)
            }
        }.onSuccess { ratios ->
            pageRatios = ratios
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            // pdfFile stays non-null here, so it is the non-blank errorMessage below that switches
            // the UI to the error branch.
            file.delete()
            Log.e(PDF_LOG_TAG, "Falha ao renderizar PDF", throwable)
            errorMessage = "Não foi possível abrir este documento. Tente novamente."
        }
    }

    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, border)
    ) {
        Column {
            // heightIn followed by fillMaxHeight fills the available height but never exceeds
            // maxHeight.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = maxHeight)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFF1F5F9))
                    .onSizeChanged { viewportSize ->
                        viewportWidth = viewportSize.width.toFloat()
                    }
                    .transformable(
                        state = pdfZoomState,
                        canPan = { zoom > 1f }
                    ),
                contentAlignment = Alignment.TopCenter
            ) {
                if (loading) {
                    PdfLoading(label = "Carregando documento")
                } else if (errorMessage.isNotBlank() || pdfFile == null) {
                    EmptyState(
                        title = "Não foi possível abrir o PDF",
                        message = errorMessage,
                        actionLabel = "Tentar novamente",
                        onAction = { reloadKey += 1 },
                        modifier = Modifier.padding(20.dp)
                    )
                } else {
                    LazyColumn(
                        state = documentScrollState,
                        userScrollEnabled = zoom <= 1f,
                        modifier = Modifier
                            .fillMaxWidth()
                            .fillMaxHeight()
                            .graphicsLayer {
                                // A top-centre pivot makes zoom grow downward and equally to both
                                // sides, which matches the symmetric offset clamp in the transform
                                // handler.
                                transformOrigin = TransformOrigin(
                                    pivotFractionX = 0.5f,
                                    pivotFractionY = 0f
                                )
                                scaleX = zoom
                                scaleY = zoom
                                translationX = horizontalOffset
                                compositingStrategy = CompositingStrategy.Offscreen
                            },
                        contentPadding = PaddingValues(0.dp),
                        verticalArrangement = Arrangement.Center
                    ) {
                        // Until the second effect delivers ratios this list is empty, so the card
                        // briefly shows no pages after loading ends.
                        items(
                            items = pageRatios.indices.toList(),
                            key = { it }
                        ) { index ->
                            PdfPageRender(
                                file = pdfFile!!,
                                pageIndex = index,
                                title = title,
                                width = maxWidth,
                                pageRatio = pageRatios[index]
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun PdfLoading(
    label: String
) {
    // Stacks a progress spinner above a small caption, both centred horizontally.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator(
            modifier = Modifier.size(34.dp),
            color = primary,
            strokeWidth = 3.dp
        )
        Text(
            text = label,
            modifier = Modifier.padding(top = 12.dp),
            color = primaryDark,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Throws on any failure and leaves target absent in that case. Target only exists afterwards if
 * the whole body was received, matched the declared length and starts with the PDF header.
 */
internal fun downloadPdfToCache(
    url: String,
    target: File
) {
    val connection = URL(url).openConnection() as HttpURLConnection
    // Created beside the target so the final rename stays in the same directory; if target has no
    // parent, the system temp directory is used.
    val tempFile = File.createTempFile("exam_pdf_", ".part", target.parentFile)

    try {
        connection.connectTimeout = 12_000
        connection.readTimeout = 30_000
        connection.setRequestProperty("Accept", "application/pdf,*/*")
        // Asking for no compression keeps Content-Length comparable with the raw byte count
        // checked below.
        connection.setRequestProperty("Accept-Encoding", "identity")
        connection.setRequestProperty("User-Agent", "AmbienteDeExamesApp/1.0 (Android)")

        val responseCode = connection.responseCode
        Log.d(PDF_LOG_TAG, "Resposta PDF $responseCode: $url")
        // Any non-2xx status, such as 404, becomes an ApiHttpException carrying that code.
        if (responseCode !in 200..299) {
            throw ApiHttpException(responseCode, "", "")
        }

        // This is -1 when the server sends no length, and in that case the completeness check is
        // skipped.
        val expectedBytes = connection.contentLengthLong
        val downloadedBytes = tempFile.outputStream().use { output ->
            connection.inputStream.use { input -> input.copyTo(output) }
        }
        // For example, a declared length of 1,000,000 bytes with only 999,000 copied aborts the
        // download.
        if (expectedBytes >= 0 && downloadedBytes != expectedBytes) {
            throw IOException("O PDF não foi recebido por completo. Tente novamente.")
        }

        if (!isPdfFile(tempFile)) {
            throw IOException("O servidor não devolveu um PDF válido.")
        }
        if (!tempFile.renameTo(target)) {
            throw IOException("Não foi possível guardar o PDF.")
        }
    } catch (throwable: Throwable) {
        // Removes any target file that may already exist, then rethrows the original failure
        // unchanged.
        target.delete()
        throw throwable
    } finally {
        // Runs on both paths; after a successful rename the temp path no longer exists, so this
        // delete has no effect.
        tempFile.delete()
        connection.disconnect()
    }
}

// Checks the "%PDF-" header; any read failure counts as not a PDF.
internal fun isPdfFile(file: File): Boolean {
    // A file shorter than 5 bytes cannot hold the header.
    if (!file.exists() || file.length() < 5L) return false
    return runCatching {
        file.inputStream().use { input ->
            val header = ByteArray(5)
            // A single read that returns fewer than 5 bytes is treated as not a PDF rather than
            // retried.
            input.read(header) == 5 && String(header, Charsets.US_ASCII) == "%PDF-"
        }
    }.getOrDefault(false)
}

/**
 * Opens the file read-only, renders one page to a white ARGB bitmap, and returns it together with
 * the document's page count.
 */
internal fun renderPdfPage(
    file: File,
    requestedPage: Int
): RenderedPdfPage {
    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
        PdfRenderer(descriptor).use { pdfRenderer ->
            if (pdfRenderer.pageCount <= 0) {
                throw IOException("PDF sem páginas.")
            }

            // Out-of-range requests are clamped; for example, page 7 in a 3-page document renders
            // page 2, and -1 renders page 0.
            val pageIndex = requestedPage.coerceIn(0, pdfRenderer.pageCount - 1)
            pdfRenderer.openPage(pageIndex).use { page ->
                val width = 1_400
                // Height follows the page's aspect ratio; for example, a 612×792 page gives 1,400
                // × 1.294, which is 1,811 pixels, with a floor of 1.
                val height = (width * (page.height.toFloat() / page.width.toFloat())).toInt().coerceAtLeast(1)
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                // The bitmap starts transparent, so it is filled white first and PDF pages without
                // their own background appear white.
                bitmap.eraseColor(AndroidColor.WHITE)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                // Returning from inside the nested use blocks still closes the page, the renderer
                // and the descriptor, in that order.
                return RenderedPdfPage(
                    bitmap,
                    pdfRenderer.pageCount
                )
            }
        }
    }
}
