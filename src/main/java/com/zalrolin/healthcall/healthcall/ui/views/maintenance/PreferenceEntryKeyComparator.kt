/*
 * Orders preference entries by key alone, ignoring their file name and value.
 */
package com.zalrolin.healthcall.healthcall.ui.views.maintenance

internal class PreferenceEntryKeyComparator : Comparator<PreferenceEntry> {
    override fun compare(a: PreferenceEntry, b: PreferenceEntry): Int = compareValues(a.key, b.key)
}
