package cl.teldarix.erp.velnevex

/**
 * Informe listo para imprimir en cualquier formato. Las pantallas construyen el contenido
 * (título, KPIs, tabla y nota) y los renderizadores lo maquetan: lista de líneas de ancho
 * fijo (ticket térmico / PDF) y HTML.
 */
data class ReportExportData(
    val title: String,
    val subtitle: String = "",
    val kpis: List<Pair<String, String>> = emptyList(),
    val columns: List<String> = emptyList(),
    val rows: List<List<String>> = emptyList(),
    val note: String? = null
) {
    // ── Ticket térmico ───────────────────────────────────────────────────────
    // Con columns vacías: pares clave-valor + nota.
    // Con columns + rows: además una tabla ajustada al ancho de papel.
    // Devuelve líneas con ancho máximo [cols].
    fun toThermalLines(cols: Int): List<String> = buildList {
        add("=".repeat(cols))
        title.uppercase().centered(cols).also(::add)
        if (subtitle.isNotBlank()) subtitle.centered(cols).also(::add)
        add("-".repeat(cols))
        kpis.forEach { wrapped("${it.first}: ${it.second}", cols).forEach(::add) }
        // The table needs both headers and rows here, while toHtml draws the headers even with no
        // rows.
        if (columns.isNotEmpty() && rows.isNotEmpty()) {
            add("-".repeat(cols))
            // Anchos nítidos: cada columna cabe en su contenido más largo; si no alcanza,
            // se va recortando de a uno la columna más ancha (nunca se encogen todas).
            val n = columns.size
            // rows is non-empty here, so maxOf cannot throw; a row shorter than columns counts its
            // missing cell as width 0.
            val widths = IntArray(n) { i -> maxOf(columns[i].length, rows.maxOf { it.getOrElse(i) { "" }.length }) }
            fun colLine(cells: List<String>) = (0 until n).joinToString(" ") { i ->
                cells.getOrElse(i) { "" }.take(widths[i]).padEnd(widths[i])
            }.trimEnd()
            var total = widths.sum() + (n - 1)
            // Shrinks the widest column by one per pass, ties going to the first, and stops once
            // the widest is 3 or less, so total can stay above cols and wrapped() then splits the
            // line. Example: widths [10,4,8] with cols 20 give total 24 and end as [7,4,7] with
            // total 20.
            while (total > cols) {
                val i = (0 until n).maxByOrNull { widths[it] } ?: 0
                if (widths[i] <= 3) break
                widths[i]--; total--
            }
            wrapped(colLine(columns), cols).forEach(::add)
            // The rule under the header matches the table width, capped at cols.
            add("-".repeat(minOf(cols, total)))
            rows.forEach { r -> wrapped(colLine(r), cols).forEach(::add) }
        }
        note?.takeIf { it.isNotBlank() }?.let { add("-".repeat(cols)); wrapped(it, cols).forEach(::add) }
        add("=".repeat(cols))
    }

    private fun String.centered(cols: Int): String {
        val t = take(cols); val pad = (cols - t.length) / 2
        return " ".repeat(pad.coerceAtLeast(0)) + t
    }

    /**
     * Cuts every cols characters with no regard for words; an empty string still yields one blank
     * line.
     */
    private fun wrapped(s: String, cols: Int): List<String> {
        if (s.isEmpty()) return listOf("")
        val out = mutableListOf<String>(); var rest = s
        while (rest.length > cols) { out.add(rest.take(cols)); rest = rest.drop(cols) }
        out.add(rest); return out
    }

    // HTML autocontenido (CSS inline) para imprimir desde el navegador.
    fun toHtml(): String {
        // & is replaced first so the & of the entities added after it is not escaped again. Values
        // are placed only as element text.
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        return buildString {
            appendLine("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><style>")
            appendLine("body{font-family:sans-serif;margin:24px;color:#111}")
            appendLine("h1{font-size:20px;margin:0}")
            appendLine(".sub{color:#666;font-size:12px;margin:4px 0 16px}")
            appendLine(".kpis{display:flex;flex-wrap:wrap;gap:8px;margin-bottom:16px}")
            appendLine(".kpi{background:#f2f4f2;border-radius:8px;padding:8px 12px;font-size:12px}")
            appendLine(".kpi b{display:block;font-size:14px;color:#161616}")
            appendLine("table{border-collapse:collapse;width:100%;font-size:12px}")
            appendLine("th,td{border:1px solid #ddd;padding:6px 8px;text-align:left}")
            appendLine("th{background:#f7f7f7}")
            appendLine(".note{margin-top:14px;font-size:11px;color:#8a4b20}")
            appendLine("</style></head><body>")
            appendLine("<h1>${esc(title)}</h1>")
            if (subtitle.isNotBlank()) appendLine("<div class=\"sub\">${esc(subtitle)}</div>")
            if (kpis.isNotEmpty()) {
                appendLine("<div class=\"kpis\">")
                // The value comes first, bold on its own line above the label.
                kpis.forEach { appendLine("<div class=\"kpi\"><b>${esc(it.second)}</b>${esc(it.first)}</div>") }
                appendLine("</div>")
            }
            if (columns.isNotEmpty()) {
                appendLine("<table><thead><tr>")
                columns.forEach { appendLine("<th>${esc(it)}</th>") }
                appendLine("</tr></thead><tbody>")
                rows.forEach { r ->
                    appendLine("<tr>")
                    r.forEach { appendLine("<td>${esc(it)}</td>") }
                    appendLine("</tr>")
                }
                appendLine("</tbody></table>")
            }
            note?.takeIf { it.isNotBlank() }?.let { appendLine("<div class=\"note\">${esc(it)}</div>") }
            appendLine("</body></html>")
        }
    }

    // Líneas para PDF: mismo formato que el ticket, a 95 columnas.
    fun toPdfLines(): List<String> = toThermalLines(95)
}
