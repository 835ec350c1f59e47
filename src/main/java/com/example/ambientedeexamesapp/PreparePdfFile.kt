/*
 * Maps a download URL to a cache file named by its unsigned hash, downloading only when isPdfFile
 * rejects that file.
 */
package com.example.ambientedeexamesapp

import android.content.Context
import android.util.Log

import java.io.File

internal suspend fun preparePdfFile(context: Context, downloadUrl: String): File =
    File(context.cacheDir, "exam_pdf_${downloadUrl.hashCode().toUInt()}.pdf").also { file ->
        Log.d("PdfViewer", "A preparar PDF: $downloadUrl")
        if (!isPdfFile(file)) {
            downloadPdfToCache(downloadUrl, file)
        }
    }
