/*
 * Shows a PDF inside a Compose box. Based on shared state objects passed in from outside, it shows
 * a loading message, an error panel with a retry button, or a lazy column of pages. Each page slot
 * renders its own bitmap on the IO dispatcher through renderPdfPage, which opens the file, draws
 * one page at the requested pixel width and closes everything again. Pages only appear once
 * pageRatios is filled; while pdfFile is still null, each slot shows a spinner. Retry clears the
 * file and bumps a counter, so every page's state and render effect start over.
 */
package com.example.ambientedeexamesapp

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ambientedeexamesapp.ui.theme.accent
import com.example.ambientedeexamesapp.ui.theme.primaryDark
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Only holds references to state objects and reads them during composition, so writes made
 * elsewhere, or by the retry button, trigger recomposition here.
 */
private class InlinePdfBoxContent(
    private val documentState: LazyListState,
    private val pageRatios: MutableState<List<Float>>,
    private val pdfFile: MutableState<File?>,
    private val title: String,
    private val horizontalOffset: MutableFloatState,
    private val retry: MutableIntState,
    private val zoom: MutableFloatState,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
) {
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        // Scales the available width by zoom: a maxWidth of 360.dp at zoom 1.5 gives 540.dp pages,
        // wider than the box, which horizontalOffset can then shift sideways.
        val pageWidth = maxWidth * zoom.floatValue
        // Branch order matters: loading beats an error message, an error beats the pages, and an
        // empty ratio list with neither shows the preparing message.
        when {
            loading.value -> PdfLoading("A carregar PDF...")
            error.value.isNotBlank() -> {
                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(20.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(error.value, color = primaryDark, fontSize = 13.sp)
                    // Keyed on the state holders rather than their values, so the same lambda
                    // survives recompositions while still writing the current state.
                    val onRetry = remember(pdfFile, retry) {
                        {
                            // Nulling the file makes page effects skip rendering, and the new
                            // retry value changes their keys, so bitmaps and page errors are
                            // recreated and renders relaunch.
                            pdfFile.value = null
                            retry.intValue += 1
                        }
                    }
                    Button(
                        onClick = onRetry,
                        modifier = Modifier.padding(top = 12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = accent,
                            contentColor = primaryDark,
                        ),
                    ) {
                        Text("Tentar novamente")
                    }
                }
            }
            pageRatios.value.isNotEmpty() -> {
                // pageWidth is the only key that is a plain value, so a zoom change rebuilds the
                // item lambda; the other keys are holders whose current values are read inside
                // each item.
                val content: LazyListScope.() -> Unit = remember(
                    pageRatios,
                    pdfFile,
                    pageWidth,
                    title,
                    horizontalOffset,
                    retry,
                ) {
                    {
                        itemsIndexed(pageRatios.value) { pageIndex, ratio ->
                            val file = pdfFile.value
                            val retryKey = retry.intValue
                            // Converts to pixels with the current density and keeps at least 1 so
                            // createBitmap never gets a zero width; 540.dp at density 2.0 gives
                            // 1080 px.
                            val widthPx = with(LocalDensity.current) { pageWidth.roundToPx() }.coerceAtLeast(1)
                            // Keying on widthPx drops the old bitmap when zoom changes, so the
                            // spinner shows until the new width is rendered.
                            var bitmap by remember(file, pageIndex, retryKey, widthPx) { mutableStateOf<Bitmap?>(null) }
                            var pageError by remember(file, pageIndex, retryKey) { mutableStateOf(false) }
                            // Renders the page off the main thread whenever the file, page, retry or width changes
                            LaunchedEffect(file, pageIndex, retryKey, widthPx) {
                                // With no file yet, the slot keeps showing the spinner.
                                if (file == null) return@LaunchedEffect
                                pageError = false
                                val rendered = withContext(Dispatchers.IO) {
                                    // Any exception while opening or rendering becomes null, which
                                    // marks only this page as failed instead of failing the whole
                                    // list.
                                    runCatching { renderPdfPage(file, pageIndex, widthPx) }.getOrNull()
                                }
                                if (rendered == null) pageError = true else bitmap = rendered
                            }
                            // aspectRatio(ratio) fixes height as width divided by ratio, so each
                            // slot has its final size before its bitmap arrives.
                            Box(
                                modifier = Modifier
                                    .offset(x = horizontalOffset.floatValue.dp)
                                    .width(pageWidth)
                                    .aspectRatio(ratio)
                                    .background(Color.White),
                                contentAlignment = Alignment.Center,
                            ) {
                                val page = bitmap
                                when {
                                    page != null -> Image(
                                        bitmap = page.asImageBitmap(),
                                        contentDescription = "$title ${pageIndex + 1}",
                                        modifier = Modifier.fillMaxSize(),
                                    )
                                    pageError -> Text("Erro na página ${pageIndex + 1}", color = primaryDark, fontSize = 13.sp)
                                    else -> CircularProgressIndicator()
                                }
                            }
                        }
                    }
                }
                LazyColumn(
                    state = documentState,
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    content = content,
                )
            }
            else -> PdfLoading("A preparar documento...")
        }
    }
}

/**
 * Opens a fresh descriptor, renderer and page on every call and closes them all via use; the
 * height follows the page's proportions, so 1080 px wide on a 612×792 page gives 1397 px.
 */
private fun renderPdfPage(file: File, pageIndex: Int, widthPx: Int): Bitmap =
    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
        PdfRenderer(descriptor).use { renderer ->
            renderer.openPage(pageIndex).use { page ->
                val heightPx = (widthPx.toFloat() * page.height / page.width).toInt().coerceAtLeast(1)
                Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888).also { bitmap ->
                    bitmap.eraseColor(android.graphics.Color.WHITE)
                    // Passing no clip and no transform scales the whole page to fill the bitmap.
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                }
            }
        }
    }
