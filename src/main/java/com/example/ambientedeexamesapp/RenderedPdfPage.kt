/*
 * Holds a rendered page image together with a page count.
 */
package com.example.ambientedeexamesapp

import android.graphics.Bitmap

internal data class RenderedPdfPage(
    val bitmap: Bitmap,
    val pageCount: Int
)
