/*
 * Orders ContentItem values ascending by number(item); compareValues puts any null keys first.
 */
package com.example.ambientedeexamesapp

import com.example.ambientedeexamesapp.data.ContentItem

class ScreenFourNumberComparator : Comparator<ContentItem> {
    override fun compare(a: ContentItem, b: ContentItem): Int = compareValues(number(a), number(b))
}
