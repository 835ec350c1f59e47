/*
 * Sorts ContentItem values ascending by number(item); compareValues puts null keys first.
 */
package com.example.ambientedeexamesapp

import com.example.ambientedeexamesapp.data.ContentItem

class ScreenThreeNumberComparator : Comparator<ContentItem> {
    override fun compare(a: ContentItem, b: ContentItem): Int = compareValues(number(a), number(b))
}
