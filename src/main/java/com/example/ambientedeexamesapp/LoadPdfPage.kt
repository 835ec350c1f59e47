/*
 * Renders one PDF page on the IO dispatcher into Compose state, turning any failure except
 * cancellation into a page error flag.
 */
package com.example.ambientedeexamesapp

import android.graphics.Bitmap
import android.util.Log

import androidx.compose.runtime.MutableState

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadPdfPage(
    pdfFileState: MutableState<File?>,
    bitmapState: MutableState<Bitmap?>,
    pageErrorState: MutableState<Boolean>,
    index: Int
) {
    try {
        bitmapState.value = withContext(Dispatchers.IO) { loadPdfPageBitmap(pdfFileState, index) }
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being logged as a broken page.
        throw error
    } catch (error: Exception) {
        Log.e("PdfViewer", "Falha na página $index", error)
        pageErrorState.value = true
    }
}
