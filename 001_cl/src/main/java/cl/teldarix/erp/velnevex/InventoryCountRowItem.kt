/*
 * Draws one row of an inventory count table in Jetpack Compose and writes each edit back into a
 * shared map of count states keyed by item id. The row takes its item from items by index and its
 * state from countRowsState, and falls back to the book stock when the map has no entry for that
 * item. Cases, packs, a direct quantity and a note are edited in text fields. Every edit copies
 * the map, replaces this item's entry and assigns the new map to the MutableState, which
 * recomposes the row. From the counted total the row derives the difference to book stock and
 * labels it as an entry, an exit or no change.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.theme.AppColors
import kotlin.math.abs

/**
 * items supplies the rows by index and inventoryItems decides which optional columns appear.
 * countRowsState is shared by all rows, so each write copies the whole map and keeps the other
 * items' entries.
 */
internal class InventoryCountRowItem(
    private val items: List<InventoryItemSummary>,
    private val countRowsState: MutableState<Map<String, CountRowState>>,
    private val inventoryItems: List<InventoryItemSummary>,
) {

    /**
     * Must be called with an index inside items, or the lookup throws. All values below are
     * derived again on each recomposition, and the edit callbacks copy the row as it was when this
     * composition ran.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // A missing entry means the item has not been edited yet. It is shown as its book stock
        // with an empty note, and no entry is stored until a field changes.
        val row = countRowsState.value[item.id] ?: CountRowState(countedStock = item.stock, note = "")
        // Holds the raw text of the quantity field. Keying it on item.id discards the text when
        // this slot shows a different item.
        val typed = remember(item.id) { mutableStateOf("") }
        // Zero or negative pack sizes are read as 1, so the multiplications below never zero the
        // count; for example, unitsPerPack 0 gives upp 1.
        val upp = maxOf(1, item.unitsPerPack)
        val ppc = maxOf(1, item.packsPerCase)
        val total  = row.totalUnits(upp)
        // A positive delta means more was counted than the book stock. For example, stock 10 and
        // total 12 give delta 2, which is labelled Entrada.
        val delta  = total - item.stock
        // Items with isGranel set use weightUnit and the others use unit; blank values fall back
        // to kg and unidad.
        val unit   = if (item.isGranel) item.weightUnit.ifBlank { "kg" } else item.unit.ifBlank { "unidad" }
        // The 0.0001 band absorbs floating-point noise, so a delta such as 0.00005 counts as no
        // change.
        val (moveLabel, moveColor) = when {
            delta > 0.0001  -> "Entrada" to Color(0xFF2E7D4A)
            delta < -0.0001 -> "Salida"  to Color(0xFFC62828)
            else            -> "Sin cambios" to AppColors.textSecondary
        }
        Row(
            modifier          = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(2f)) {
                Text(item.name, fontSize = 12.sp, color = Color(0xFF16212B),
                    fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // The identifier falls back from sku to barcode to the first 8 characters of the
                // id, and each one is used only when the one before it is blank.
                Text(item.sku.ifBlank { item.barcode.ifBlank { item.id.take(8) } },
                    fontSize = 9.sp, color = Color(0xFFB8C4CE))
            }
            Text(
                formatQty(item.stock),
                fontSize  = 12.sp, color = AppColors.textSecondary,
                modifier  = Modifier.weight(0.8f), textAlign = TextAlign.Center,
            )
            // Whether this column appears depends on the whole inventoryItems list, not on this
            // item, so every row has the same columns. An item without cases fills the slot with a
            // dash.
            if (inventoryItems.any { it.packsPerCase > 1 }) {
            Row(
                modifier = Modifier.weight(0.7f),
                horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
            ) {
                if (ppc > 1) {
                    BasicTextField(
                        value = row.countedCases.toString(),
                        onValueChange = { v ->
                            val c = v.filter { it.isDigit() }.toIntOrNull() ?: 0
                            countRowsState.value = countRowsState.value.toMutableMap().also {
                                // Non-digits are stripped, and empty input or digit strings too
                                // long for an Int become 0. The cases become units; totalUnits
                                // adds the packs. For example, ppc 12, upp 6, 2 cases and
                                // 3 packs give 2*12*6 + 3*6 = 162.
                                it[item.id] = row.copy(countedCases = c, countedStock = (c * ppc * upp).toDouble())
                            }
                        },
                        modifier    = Modifier.width(40.dp).height(36.dp),
                        textStyle   = TextStyle(fontSize = 12.sp, color = Color(0xFF16212B), textAlign = TextAlign.Center),
                        singleLine  = true,
                        decorationBox = { inner ->
                            Box(modifier = Modifier.fillMaxSize().background(
                                if (row.countedCases > 0) AppColors.surface else AppColors.surfaceAlt,
                                RoundedCornerShape(8.dp)).border(1.dp, if (row.countedCases > 0) AppColors.border else AppColors.borderLight, RoundedCornerShape(8.dp)),
                                contentAlignment = Alignment.Center) { inner() }
                        }
                    )
                    // Shows the units in one case; for example, ppc 12 and upp 6 show ×72.
                    Text("×${upp * ppc}", fontSize = 9.sp, color = AppColors.textSecondary)
                } else { Text("—", fontSize = 11.sp, color = AppColors.textSecondary) }
            }
            }
            // Follows the same rule as the cases column, here for items with more than one unit
            // per pack.
            if (inventoryItems.any { it.unitsPerPack > 1 }) {
            Row(modifier = Modifier.weight(0.7f), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                if (upp > 1) {
                    BasicTextField(
                        value = row.countedPacks.toString(),
                        onValueChange = { v ->
                            val c = v.filter { it.isDigit() }.toIntOrNull() ?: 0
                            countRowsState.value = countRowsState.value.toMutableMap().also {
                                // Keeps the units of the current cases; totalUnits adds the new
                                // packs.
                                it[item.id] = row.copy(countedPacks = c, countedStock = (row.countedCases * ppc * upp).toDouble())
                            }
                        },
                        modifier    = Modifier.width(40.dp).height(36.dp),
                        textStyle   = TextStyle(fontSize = 12.sp, color = Color(0xFF16212B), textAlign = TextAlign.Center),
                        singleLine  = true,
                        decorationBox = { inner ->
                            Box(modifier = Modifier.fillMaxSize().background(
                                if (row.countedPacks > 0) AppColors.surface else AppColors.surfaceAlt,
                                RoundedCornerShape(8.dp)).border(1.dp, if (row.countedPacks > 0) AppColors.border else AppColors.borderLight, RoundedCornerShape(8.dp)),
                                contentAlignment = Alignment.Center) { inner() }
                        }
                    )
                    // Shows the units in one pack.
                    Text("×$upp", fontSize = 9.sp, color = AppColors.textSecondary)
                } else { Text("—", fontSize = 11.sp, color = AppColors.textSecondary) }
            }
            }
            Row(
                modifier = Modifier.weight(0.8f),
                horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
            ) {
                // Commas are read as decimal points. Text that does not parse, such as an empty
                // field, keeps the previous count, and negative numbers become 0. In both cases
                // the typed text no longer matches the stored count, so the field shows the
                // formatted count instead.
                BasicTextField(
                    // The typed text is kept while it still means the stored count, so "10," or
                    // "1.0" can be typed on the way to a decimal.
                    value = typed.value.takeIf { it.replace(",", ".").toDoubleOrNull() == row.countedStock }
                        ?: formatQty(row.countedStock, item.isGranel),
                    onValueChange = { v ->
                        typed.value = v
                        val c = v.replace(",", ".").toDoubleOrNull()?.coerceAtLeast(0.0) ?: row.countedStock
                        countRowsState.value = countRowsState.value.toMutableMap().also {
                            // A quantity typed directly replaces the case and pack breakdown, so
                            // the other two fields show 0 and the packs no longer add to the
                            // total.
                            it[item.id] = row.copy(countedStock = c, countedCases = 0, countedPacks = 0)
                        }
                    },
                    modifier    = Modifier.width(50.dp).height(36.dp),
                    textStyle   = TextStyle(fontSize = 12.sp, color = Color(0xFF16212B), textAlign = TextAlign.Center),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine  = true,
                    decorationBox = { inner ->
                        Box(modifier = Modifier.fillMaxSize().background(
                            if (row.countedStock > 0) AppColors.surface else AppColors.surfaceAlt,
                            RoundedCornerShape(8.dp)
                        ).border(1.dp,
                            if (row.countedStock > 0) {
                                // The border is lighter once the count reaches the book stock and
                                // stronger while it falls short; for example, stock 10 and a count
                                // of 7 use AppColors.border.
                                if (row.countedStock >= item.stock) AppColors.borderLight else AppColors.border
                            } else AppColors.borderLight,
                            RoundedCornerShape(8.dp)),
                            contentAlignment = Alignment.Center) { inner() }
                    }
                )
                Text(unit, fontSize = 9.sp, color = AppColors.textSecondary, maxLines = 1)
            }
            Text(
                formatQty(total),
                fontSize   = 12.sp, color = Color(0xFF16212B), fontWeight = FontWeight.SemiBold,
                modifier   = Modifier.weight(0.7f), textAlign = TextAlign.Center,
            )
            // Differences inside the 0.0001 band show a dash. Positive ones get a leading plus
            // sign, and negative ones take whatever sign formatQty produces.
            Text(
                if (abs(delta) < 0.0001) "—" else (if (delta > 0) "+" else "") + formatQty(delta, item.isGranel),
                fontSize   = 12.sp, color = moveColor, fontWeight = FontWeight.SemiBold,
                modifier   = Modifier.weight(0.6f), textAlign = TextAlign.End,
            )
            Box(modifier = Modifier.weight(0.7f), contentAlignment = Alignment.Center) {
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = when {
                        // The badge background uses the same thresholds as moveLabel, so its
                        // colour and its text always agree.
                        delta > 0.0001  -> Color(0xFFE8F5E9)
                        delta < -0.0001 -> Color(0xFFFFEBEE)
                        else            -> AppColors.surfaceAlt
                    }
                ) {
                    Text(moveLabel, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                        fontSize = 9.sp, fontWeight = FontWeight.Bold, color = moveColor)
                }
            }
            BasicTextField(
                value       = row.note,
                onValueChange = { v ->
                    countRowsState.value = countRowsState.value.toMutableMap().also {
                        // Only the note changes here; the counts in the captured row are written
                        // back as they were.
                        it[item.id] = row.copy(note = v)
                    }
                },
                modifier    = Modifier.weight(1.2f).height(36.dp),
                textStyle   = TextStyle(fontSize = 12.sp, color = Color(0xFF16212B)),
                singleLine  = true,
                decorationBox = { inner ->
                    Box(modifier = Modifier.fillMaxSize().background(
                        if (row.note.isNotBlank()) AppColors.surface else AppColors.surfaceAlt,
                        RoundedCornerShape(8.dp)
                    ).border(1.dp, if (row.note.isNotBlank()) AppColors.border else AppColors.borderLight,
                        RoundedCornerShape(8.dp)),
                        contentAlignment = Alignment.CenterStart) {
                        // The inner padding keeps the note text away from the rounded border.
                        Box(modifier = Modifier.padding(horizontal = 8.dp)) { inner() }
                    }
                }
            )
        }
        // The divider is drawn after the row inside the same list item, so each entry ends with
        // its own separator.
        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = AppColors.border, thickness = 0.5.dp)
    }
}
