/*
 * Orders map entries by their Long value, largest first; for example, 500 comes before 200.
 */
package cl.teldarix.erp.velnevex

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class WorkdayTotalDescending<T> : Comparator<Map.Entry<String, Long>> {override fun compare(a: Map.Entry<String, Long>, b: Map.Entry<String, Long>): Int = compareValues(b.value, a.value)}
