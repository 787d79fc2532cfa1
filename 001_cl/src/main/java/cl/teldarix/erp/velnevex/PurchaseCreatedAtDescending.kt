/*
 * Orders finance entry summaries by createdAt, newest first, by comparing b against a.
 */
package cl.teldarix.erp.velnevex

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class PurchaseCreatedAtDescending<T> : Comparator<FinanceEntrySummary> {override fun compare(a: FinanceEntrySummary, b: FinanceEntrySummary): Int = compareValues(b.createdAt, a.createdAt)}
