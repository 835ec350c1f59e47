package com.example.ambientedeexamesapp

/**
 * An out-of-range index throws IndexOutOfBoundsException before null is returned.
 */
private class ItemsIndexedContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Bounds-checked lookup only; items have no content type.
        items[index]
        return null
    }
}
