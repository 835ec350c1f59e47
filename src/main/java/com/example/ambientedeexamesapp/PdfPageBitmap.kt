/*
 * Returns only the bitmap of a rendered page from the file held in state.
 */
package com.example.ambientedeexamesapp

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import java.io.File

internal suspend fun loadPdfPageBitmap(
    pdfFileState: MutableState<File?>,
    index: Int
): Bitmap {
    // A null file state throws NullPointerException.
    val currentFile = pdfFileState.value!!
    return renderPdfPage(currentFile, index).bitmap
}
