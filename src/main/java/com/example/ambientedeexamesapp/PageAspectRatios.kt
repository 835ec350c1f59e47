/*
 * Reads each page's width-to-height ratio from a PDF, in page order, closing the descriptor, the
 * renderer and every opened page.
 */
package com.example.ambientedeexamesapp

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

import java.io.File
import java.io.IOException

/**
 * A PDF with zero pages throws IOException instead of yielding an empty list; a 612 by 792 page
 * gives about 0.773.
 */
internal suspend fun readPageAspectRatios(file: File) =
    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
        PdfRenderer(descriptor).use { rendererDocument ->
            if (rendererDocument.pageCount == 0) throw IOException("PDF sem páginas.")
            (0 until rendererDocument.pageCount).map { pageIndex ->
                rendererDocument.openPage(pageIndex).use { page ->
                    page.width.toFloat() / page.height
                }
            }
        }
    }
