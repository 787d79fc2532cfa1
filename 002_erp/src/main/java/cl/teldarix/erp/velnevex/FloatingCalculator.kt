/*
 * A draggable popup calculator for Compose, a small launcher button and a recursive-descent
 * evaluator for the typed expression. Keys append characters to one expression string held in
 * state. A LaunchedEffect keyed on that string re-runs evalCalc for a live preview. evalCalc
 * filters the text and descends calcEval, calcTerm and calcFactor, each returning a value plus the
 * index after what it consumed. The pin toggle sets both whether the popup takes focus and whether
 * outside taps close it, and dragging the header moves the popup's offset.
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
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.Close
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

private val CalcBg       = Color.White
private val CalcBtnBg    = Color.White
/**
 * Members declared with get() read AppColors on every access rather than capturing a value once;
 * the plain ones are fixed colors.
 */
private val CalcBorder   get() = AppColors.border
private val CalcText     = Color(0xFF16212B)
private val CalcMuted    get() = AppColors.textSecondary
private val CalcAccent   get() = AppColors.accent
private val CalcDark     get() = AppColors.textPrimary
private val CalcHeaderBg get() = AppColors.surfaceAlt
private val CalcBtnBorder get() = AppColors.border

// Botones
private val calcButtons = listOf(
    listOf("7", "8", "9", "/"),
    listOf("4", "5", "6", "*"),
    listOf("1", "2", "3", "-"),
    listOf("0", ".", "(", ")"),
)

// ── Evaluador de expresiones ──────────────────────────────────────────────────

private fun evalCalc(expr: String): String {
    // Removes every character outside digits, the four operators, parentheses and the dot, so "2 x
    // 3" becomes "23" before parsing.
    val sanitized = expr.replace(Regex("[^0-9+\\-*/().]"), "").trim()
    if (sanitized.isEmpty()) return ""
    return try {
        // Parsing must consume the whole string: for "2)3" the parser stops at index 1, so end !=
        // length and the input is rejected.
        val (result, end) = calcEval(sanitized, 0)
        if (end != sanitized.length) throw ArithmeticException()
        // An integral double prints without decimals (4.0 gives "4"); anything else goes to two
        // decimals with trailing zeros and dot removed, so 2.5 gives "2.5" and 1/3 gives "0.33".
        if (result == result.toLong().toDouble()) {
            result.toLong().toString()
        } else {
            // Locale fijo: el resultado vuelve a la expresion, que solo acepta '.' como decimal
            String.format(Locale.ROOT, "%.2f", result).trimEnd('0').trimEnd('.')
        }
    } catch (e: Exception) {
        // Any failure, including a NumberFormatException from "1..2", is rethrown as
        // ArithmeticException, so callers see one exception type.
        throw ArithmeticException()
    }
}

// Suma y resta: devuelve el valor y la posicion siguiente
private fun calcEval(expr: String, pos: Int): Pair<Double, Int> {
    // The lowest precedence level calls calcTerm for each operand, so "2+3*4" gives 14. It folds
    // left to right, so "8-3-2" is (8-3)-2 = 3.
    var (result, i) = calcTerm(expr, pos)
    while (i < expr.length && (expr[i] == '+' || expr[i] == '-')) {
        val op = expr[i]
        i++
        val (right, next) = calcTerm(expr, i)
        result = if (op == '+') result + right else result - right
        i = next
    }
    return result to i
}

// Multiplicacion y division
private fun calcTerm(expr: String, pos: Int): Pair<Double, Int> {
    var (result, i) = calcFactor(expr, pos)
    while (i < expr.length && (expr[i] == '*' || expr[i] == '/')) {
        val op = expr[i]
        i++
        val (right, next) = calcFactor(expr, i)
        // Division by zero is rejected explicitly, because double division would otherwise yield
        // Infinity; "5/0" ends up as "Invalida".
        result = if (op == '*') result * right else if (right == 0.0) throw ArithmeticException() else result / right
        i = next
    }
    return result to i
}

// Numero, parentesis o signo negativo
private fun calcFactor(expr: String, pos: Int): Pair<Double, Int> {
    // At the end of input a missing operand counts as 0 and nothing is consumed, so "5+" evaluates
    // to 5 and "5*" to 0.
    if (pos >= expr.length) return 0.0 to pos
    return when (expr[pos]) {
        '(' -> {
            val (r, next) = calcEval(expr, pos + 1)
            // The closing parenthesis is optional, so "(2+3" evaluates to 5 and an unclosed group
            // simply ends with the input.
            r to if (next < expr.length && expr[next] == ')') next + 1 else next
        }
        '-' -> {
            // Unary minus recurses on a factor, so it binds tighter than * and /. "-2*3" is
            // (-2)*3, and "--3" is 3.
            val (r, next) = calcFactor(expr, pos + 1)
            -r to next
        }
        else -> {
            var i = pos
            while (i < expr.length && (expr[i].isDigit() || expr[i] == '.')) i++
            expr.substring(pos, i).toDouble() to i
        }
    }
}

// ── Boton flotante ────────────────────────────────────────────────────────────

@Composable
fun FloatingCalculatorButton(onClick: () -> Unit) {
    // A 32dp clickable tile that only reports clicks; the caller decides when to show
    // FloatingCalculator.
    Surface(
        modifier = Modifier.size(32.dp).clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        color = AppColors.surface,
        border = BorderStroke(1.dp, Color(0xFFD3DCE2)),
    ) {
        Icon(Icons.Default.Calculate, "Calculadora",
            modifier = Modifier.padding(5.dp), tint = CalcDark)
    }
}

// ── Calculadora flotante ──────────────────────────────────────────────────────

@Composable
fun FloatingCalculator(onDismiss: () -> Unit) {
    // The offsets are in pixels because they feed IntOffset and are incremented by raw drag
    // deltas; the popup starts at (100, 200).
    var offsetX   by remember { mutableStateOf(100f) }
    var offsetY   by remember { mutableStateOf(200f) }
    var expr      by remember { mutableStateOf("") }
    var result    by remember { mutableStateOf("") }
    var error     by remember { mutableStateOf("") }
    // Starts pinned, so the popup is not focusable and ignores outside dismiss requests until
    // unpinned.
    var isPinned  by remember { mutableStateOf(true) }

    // Keyed on expr, so every key press re-evaluates. A blank expression clears both lines, and a
    // failure leaves only the error text.
    LaunchedEffect(expr) {
        if (expr.isBlank()) { result = ""; error = ""; return@LaunchedEffect }
        try {
            result = evalCalc(expr)
            error  = ""
        } catch (e: Exception) {
            result = ""
            error  = "Invalida"
        }
    }

    // Outside taps close the popup only when it is unpinned; the close button calls onDismiss
    // regardless of the pin.
    Popup(
        offset           = IntOffset(offsetX.roundToInt(), offsetY.roundToInt()),
        onDismissRequest = { if (!isPinned) onDismiss() },
        properties       = PopupProperties(focusable = !isPinned),
    ) {
        Surface(
            modifier = Modifier.width(260.dp),
            shape    = RoundedCornerShape(4.dp),
            color    = CalcBg,
            border   = BorderStroke(1.dp, CalcBorder),
            shadowElevation = 16.dp,
        ) {
            Column {
                // Encabezado arrastrable
                Surface(
                    modifier = Modifier.fillMaxWidth().pointerInput(Unit) {
                        // Consuming each change keeps the drag from reaching other handlers. The
                        // block is keyed on Unit but still works across recompositions, because it
                        // writes the remembered state.
                        detectDragGestures { change, dragAmount ->
                            change.consume()
                            offsetX += dragAmount.x
                            offsetY += dragAmount.y
                        }
                    },
                    color    = CalcHeaderBg,
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment    = Alignment.CenterVertically,
                    ) {
                        Column {
                            Text("Calculadora", color = CalcText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        }
                        Row(verticalAlignment = Alignment.Top) {
                            // Flipping isPinned recomposes the Popup with new properties,
                            // switching focusability and outside dismissal together.
                            IconButton(onClick = { isPinned = !isPinned }, modifier = Modifier.size(28.dp)) {
                                Icon(Icons.Default.PushPin, "Pin", modifier = Modifier.size(14.dp),
                                    tint = if (isPinned) CalcAccent else CalcMuted)
                            }
                            IconButton(onClick = onDismiss, modifier = Modifier.size(28.dp)) {
                                Icon(Icons.Default.Close, "Cerrar", modifier = Modifier.size(14.dp), tint = CalcMuted)
                            }
                        }
                    }
                }

                Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Display
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape    = RoundedCornerShape(2.dp),
                        color    = Color.White,
                        border   = BorderStroke(1.dp, CalcBtnBorder),
                    ) {
                        Column(modifier = Modifier.padding(10.dp)) {
                            // Shows "0" when the expression is empty and wraps long input to at
                            // most two lines.
                            Text(
                                if (expr.isEmpty()) "0" else expr,
                                modifier  = Modifier.fillMaxWidth(),
                                color     = CalcText,
                                fontSize  = 20.sp,
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = FontFamily.Monospace,
                                maxLines  = 2,
                            )
                            Spacer(Modifier.height(4.dp))
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment    = Alignment.CenterVertically,
                            ) {
                                Text(
                                    when {
                                        // An error takes precedence over a result, and "Lista"
                                        // appears only when both are empty.
                                        error.isNotEmpty()  -> error
                                        result.isNotEmpty() -> "= $result"
                                        else -> "Lista"
                                    },
                                    color    = CalcMuted,
                                    fontSize = 11.sp,
                                )
                                // Clearing expr triggers the effect's blank branch, which also
                                // resets the result and the error.
                                Surface(
                                    modifier = Modifier.clickable { expr = "" },
                                    shape    = RoundedCornerShape(2.dp),
                                    color    = AppColors.surfaceAlt,
                                    border   = BorderStroke(1.dp, Color(0xFFD3DCE2)),
                                ) {
                                    Text("C", modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                                        color = CalcText, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                                }
                            }
                        }
                    }

                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Every label is appended verbatim, so the grid's text is exactly what the
                        // evaluator parses.
                        for (row in calcButtons) {
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                                row.forEach { btn ->
                                    CalcBtn(label = btn, modifier = Modifier.weight(1f)) { expr += btn }
                                }
                            }
                        }
                        // Fila especial
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                            // The plus key spans two grid weights; the other keys in this row take
                            // one each.
                            CalcBtn(label = "+", modifier = Modifier.weight(2f)) { expr += "+" }
                            CalcBtn(label = "DEL", modifier = Modifier.weight(1f)) {
                                // Removes one character at a time, and does nothing on an empty
                                // expression.
                                if (expr.isNotEmpty()) expr = expr.dropLast(1)
                            }
                            CalcBtn(
                                label    = "=",
                                modifier = Modifier.weight(1f),
                                bg       = Color.White,
                                fg       = CalcAccent,
                            ) {
                                // On success the result replaces the expression, so chaining
                                // works: "5+" becomes "5", and pressing "*2=" next gives "10". On
                                // failure expr is unchanged, so the effect does not rerun and
                                // "Invalida" stays until the next edit.
                                try { val r = evalCalc(expr); expr = r; result = r; error = "" }
                                catch (e: Exception) { error = "Invalida" }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A fixed 36dp-high key. The border uses the accent color only for a white background combined
 * with accent text, which in this file matches the "=" key.
 */
@Composable
private fun CalcBtn(
    label: String,
    modifier: Modifier = Modifier,
    bg: Color = CalcBtnBg,
    fg: Color = CalcText,
    onClick: () -> Unit,
) {
    Surface(
        modifier = modifier.height(36.dp).clickable(onClick = onClick),
        shape    = RoundedCornerShape(6.dp),
        color    = bg,
        border   = BorderStroke(1.dp, if (bg == Color.White && fg == CalcAccent) CalcAccent else CalcBtnBorder),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(label, color = fg, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
