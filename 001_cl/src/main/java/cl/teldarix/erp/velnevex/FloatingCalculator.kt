/*
 * Provides a draggable popup calculator for Compose screens plus a small launcher tile. Keypad
 * presses append characters to an expression string held in state. Every change to that string
 * re-runs a small recursive-descent evaluator, which shows either a live result or an error in the
 * display, and '=' replaces the expression with its result. The evaluator splits its work by
 * precedence across three mutually recursive functions: sums call products, products call factors,
 * and factors call back into sums for parentheses. Colors come partly from fixed constants and
 * partly from AppColors getters read at each use.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import cl.teldarix.erp.core.ui.theme.AppColors
import java.util.Locale
import kotlin.math.roundToInt

/**
 * These three colors are fixed and don't follow AppColors. CalcBtnBg is also white, so for buttons
 * using the default background, CalcBtn's accent-border test depends only on the foreground color.
 */
private val CalcBg = Color.White
private val CalcBtnBg = Color.White
private val CalcText = Color(0xFF16212B)

/**
 * Keypad layout, drawn row by row. Each label is appended verbatim to the expression, so every
 * label must be a character that evalCalc keeps. The +, DEL and = keys are laid out separately
 * below this grid.
 */
private val calcButtons = listOf(
    listOf("7", "8", "9", "/"),
    listOf("4", "5", "6", "*"),
    listOf("1", "2", "3", "-"),
    listOf("0", ".", "(", ")")
)

/**
 * These are getters rather than stored values, so each read fetches the current AppColors value.
 */
private val calcBorder get() = AppColors.border
private val calcHeaderBg get() = AppColors.surfaceAlt
private val calcBtnBorder get() = AppColors.border
private val calcMuted get() = AppColors.textSecondary
private val calcAccent get() = AppColors.accent
private val calcDark get() = AppColors.textPrimary

/**
 * Drops every character other than digits, the four operators, parentheses and the dot, then
 * parses the whole remainder. Empty input returns an empty string. Any failure (trailing input, a
 * non-finite result or a bad number) is raised as ArithmeticException, which both callers catch.
 */
private fun evalCalc(expr: String): String {
    val clean = expr.replace(Regex("[^0-9+\\-*/().]"), "").trim()
    if (clean.isEmpty()) return ""
    return try {
        // Input left over after the last parsed term makes the expression invalid.
        val (result, end) = calcEval(clean, 0)
        if (end != clean.length) throw ArithmeticException()
        // Division by zero gives Infinity or NaN instead of throwing, so it is rejected here:
        // "1/0" gives Infinity and becomes an error.
        if (!result.isFinite()) throw ArithmeticException()
        // Whole results print with no decimal part, so 2.5*2 gives "5". Other results round to two
        // places and drop trailing zeros: 7/2 becomes "3.50", then "3.5", and 1/3 gives "0.33".
        if (result == result.toLong().toDouble()) result.toLong().toString()
        else "%.2f".format(Locale.ROOT, result).trimEnd('0').trimEnd('.')
    } catch (_: Exception) { throw ArithmeticException() }
}

// Recursive-descent parser: each level returns the parsed value and the position after it.
private fun calcEval(expr: String, pos: Int): Pair<Double, Int> {
    // Lowest precedence level. It parses terms separated by + or - and folds them left to right,
    // so 8-3-2 is (8-3)-2 = 3.
    var (left, p) = calcTerm(expr, pos)
    while (p < expr.length && (expr[p] == '+' || expr[p] == '-')) {
        val op = expr[p]; val (r, np) = calcTerm(expr, p + 1); left = if (op == '+') left + r else left - r; p = np
    }
    return left to p
}

/**
 * Middle precedence level. It joins factors with * or /, so in 2+3*4 the second term returns 12
 * and the sum is 14.
 */
private fun calcTerm(expr: String, pos: Int): Pair<Double, Int> {
    var (left, p) = calcFactor(expr, pos)
    while (p < expr.length && (expr[p] == '*' || expr[p] == '/')) {
        val op = expr[p]; val (r, np) = calcFactor(expr, p + 1); left = if (op == '*') left * r else left / r; p = np
    }
    return left to p
}

private fun calcFactor(expr: String, pos: Int): Pair<Double, Int> {
    // A factor at the end of input counts as 0, so a trailing operator is tolerated: "5+"
    // evaluates to 5 and "5*" evaluates to 0.
    if (pos >= expr.length) return 0.0 to pos
    return when {
        // Parses a nested sum and consumes the closing parenthesis if it is there. An unclosed
        // parenthesis is accepted, so "(2+3" gives 5. A stray ')' at the top level stops parsing
        // early and fails evalCalc's end check.
        expr[pos] == '(' -> { val (r, np) = calcEval(expr, pos + 1); r to (if (np < expr.length && expr[np] == ')') np + 1 else np) }
        // Unary minus negates the factor that follows and may repeat, so "--2" gives 2 and
        // "-(1+2)" gives -3.
        expr[pos] == '-' -> { val (r, np) = calcFactor(expr, pos + 1); -r to np }
        else -> { var p = pos; while (p < expr.length && (expr[p].isDigit() || expr[p] == '.')) p++; expr.substring(pos, p).toDouble() to p }
    }
}

/**
 * A square tile with no content of its own; it only forwards clicks to onClick.
 */
@Composable
fun FloatingCalculatorButton(onClick: () -> Unit) {
    Surface(modifier = Modifier.size(32.dp).clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp), color = AppColors.surface,
        border = BorderStroke(1.dp, Color(0xFFD3DCE2))) {
    }
}

@Composable
fun FloatingCalculator(onDismiss: () -> Unit) {
    // The popup offset is in pixels, since IntOffset is pixel-based. It starts at (100, 200) and
    // grows with the drag deltas.
    var offsetX by remember { mutableStateOf(100f) }
    var offsetY by remember { mutableStateOf(200f) }
    var expr by remember { mutableStateOf("") }
    var display by remember { mutableStateOf("") }
    var errorMsg by remember { mutableStateOf("") }
    // Starts pinned. While pinned, dismiss requests are ignored and the popup is not focusable.
    var pinned by remember { mutableStateOf(true) }

    // Keyed on expr, so it runs again after every edit and previews the result live. A blank
    // expression clears both lines, and a failed parse shows "Invalida" instead of a result.
    LaunchedEffect(expr) {
        if (expr.isBlank()) { display = ""; errorMsg = ""; return@LaunchedEffect }
        try { display = evalCalc(expr); errorMsg = "" } catch (_: Exception) {
            display = ""; errorMsg = "Invalida"
        }
    }

    // While pinned, only the close button reaches onDismiss, because onDismissRequest checks the
    // pin flag first.
    Popup(
        offset = IntOffset(offsetX.roundToInt(), offsetY.roundToInt()),
        onDismissRequest = { if (!pinned) onDismiss() },
        properties = PopupProperties(focusable = !pinned)
    ) {
        Surface(modifier = Modifier.width(260.dp), shape = RoundedCornerShape(4.dp),
            color = CalcBg, border = BorderStroke(1.dp, calcBorder), shadowElevation = 16.dp) {
            Column {
                // ── Title bar ──
                Surface(
                    modifier = Modifier.fillMaxWidth().pointerInput(Unit) {
                        // pointerInput keyed on Unit installs the detector only once. It still
                        // moves the popup from its current position because offsetX and offsetY
                        // are state delegates, and each write recomposes the popup at the new
                        // offset.
                        detectDragGestures { _, d -> offsetX += d.x; offsetY += d.y }
                    },
                    color = calcHeaderBg
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column {
                            Text("Calculadora", color = CalcText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        }
                        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                            // Toggling the pin also flips the popup's focusable flag, and the icon
                            // tint shows the current state.
                            IconButton(onClick = { pinned = !pinned }, modifier = Modifier.size(28.dp)) {
                                Icon(Icons.Default.PushPin, "Pin", modifier = Modifier.size(14.dp),
                                    tint = if (pinned) calcAccent else calcMuted)
                            }
                            // Closes the popup whether or not it is pinned.
                            IconButton(onClick = onDismiss, modifier = Modifier.size(28.dp)) {
                            }
                        }
                    }
                }
                // ── Body ──
                Column(
                    modifier = Modifier.padding(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // ── Display ──
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(2.dp),
                        color = Color.White,
                        border = BorderStroke(1.dp, calcBtnBorder)
                    ) {
                        Column(modifier = Modifier.padding(10.dp)) {
                            Text(
                                text = expr.ifEmpty { "0" },
                                modifier = Modifier.fillMaxWidth(),
                                color = CalcText,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = FontFamily.Monospace,
                                maxLines = 2
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // An error takes precedence over a result. When there is neither,
                                // the idle label "Lista" is shown.
                                Text(
                                    text = if (errorMsg.isNotEmpty()) errorMsg
                                    else if (display.isNotEmpty()) "= $display" else "Lista",
                                    color = calcMuted,
                                    fontSize = 11.sp
                                )
                                // Clears the expression
                                Surface(
                                    modifier = Modifier.clickable { expr = "" },
                                    shape = RoundedCornerShape(2.dp),
                                    color = AppColors.surfaceAlt,
                                    border = BorderStroke(1.dp, Color(0xFFD3DCE2))
                                ) {
                                }
                            }
                        }
                    }

                    // ── Keypad ──
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Every key gets equal weight, so the four columns share the width evenly.
                        calcButtons.forEach { row ->
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                                row.forEach { btn ->
                                    CalcBtn(btn, Modifier.weight(1f)) { expr += btn }
                                }
                            }
                        }
                        // Bottom row: + DEL =
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                            // Weight 2 makes + as wide as two keys in this row of total weight 4.
                            CalcBtn("+", Modifier.weight(2f)) { expr += "+" }
                            // Removes one character, and the effect above then re-evaluates the
                            // shorter expression.
                            CalcBtn("DEL", Modifier.weight(1f)) { if (expr.isNotEmpty()) expr = expr.dropLast(1) }
                            CalcBtn("=", Modifier.weight(1f), bg = Color.White, fg = calcAccent) {
                                // On success the result becomes the new expression, so input
                                // continues from it: 7/2 followed by = leaves "3.5". On failure
                                // the expression stays for editing and only the error is set.
                                try { val r = evalCalc(expr); expr = r; display = r; errorMsg = "" }
                                catch (_: Exception) { errorMsg = "Invalida" }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A fixed-height keypad key. Its border uses the accent color only when the background is white
 * and the text color is the accent, which the = key passes explicitly.
 */
@Composable
private fun CalcBtn(label: String, modifier: Modifier = Modifier, bg: Color = CalcBtnBg, fg: Color = CalcText, onClick: () -> Unit) {
    Surface(modifier = modifier.height(36.dp).clickable(onClick = onClick),
        shape = RoundedCornerShape(6.dp), color = bg,
        border = BorderStroke(1.dp, if (bg == Color.White && fg == calcAccent) calcAccent else calcBtnBorder)) {
        Box(contentAlignment = Alignment.Center) { Text(label, color = fg, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
    }
}
