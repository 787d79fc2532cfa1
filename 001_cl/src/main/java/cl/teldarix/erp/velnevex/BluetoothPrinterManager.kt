package cl.teldarix.erp.velnevex

/**
 * Vendor IDs are lowercase four-digit hex. Inputs are lowercased and trimmed first, so "04B8 "
 * matches.
 */
private val PRINTER_VIDS = setOf("04b8", "04b9", "0519", "0dd4", "0471", "0409", "0483", "1fc9", "1cb4")
private val SCANNER_VIDS = setOf("0536", "05e0", "067e", "080c", "08fb", "0a5f", "10ac", "1eab")
private val SCALE_VIDS = setOf("0b67")
/**
 * Keywords are lowercase substrings of the name, so any name containing "tm-" counts.
 */
private val PRINTER_KEYWORDS = listOf("printer", "impresora", "epson", "tm-", "thermal", "tsp", "bixolon", "gprinter", "xprinter", "goojprt", "munbyn", "pos printer", "boleta")
private val SCANNER_KEYWORDS = listOf("scanner", "barcode", "bar code", "codigo de barras", "código de barras", "symbol", "zebra", "honeywell", "datalogic", "intermec", "netum", "newland", "opticon", "cipherlab", "gryphon", "voyager", "granit", "ms6600", "ms9400", "mp7000", "c740", "nt-9", "ns-9")
private val SCALE_KEYWORDS = listOf("scale", "balanza", "bascula", "báscula", "weight", "fairbanks", "hx711")

fun isUsbPrinterAddress(address: String): Boolean = address.startsWith("usb:")
fun isPrintServiceAddress(address: String): Boolean = address.startsWith("print:")
fun isHidTargetAddress(address: String): Boolean = address.startsWith("hid:")
/**
 * Needs exactly six colon-separated hex pairs, e.g. "00:11:22:AA:BB:CC". Dash-separated forms
 * fail.
 */
fun isBluetoothMacAddress(address: String): Boolean = address.matches(Regex("^[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}$"))
fun isWiredTargetAddress(address: String): Boolean = isUsbPrinterAddress(address) || isPrintServiceAddress(address) || isHidTargetAddress(address)

/**
 * Prefixed addresses are tested before the MAC pattern. Anything unmatched, like a serial port
 * name, falls to the last label.
 */
fun printerConnectionLabel(address: String): String = when {
    isUsbPrinterAddress(address) -> "USB"
    isPrintServiceAddress(address) -> "Impresión Windows"
    isHidTargetAddress(address) -> "USB / HID"
    isBluetoothMacAddress(address) -> "Bluetooth"
    else -> "Bluetooth / Serie"
}

private fun nameMatches(name: String?, keywords: List<String>): Boolean {
    val n = name?.lowercase()?.trim().orEmpty()
    // A null or blank name never matches.
    return n.isNotEmpty() && keywords.any { n.contains(it) }
}

fun looksLikePrinterTarget(name: String?, vidHex: String?): Boolean {
    // A null or blank vendor ID never counts as a match.
    val vid = vidHex?.lowercase()?.trim().orEmpty()
    return nameMatches(name, PRINTER_KEYWORDS) || (vid.isNotEmpty() && vid in PRINTER_VIDS)
}

fun looksLikeScannerTarget(name: String?, vidHex: String?): Boolean {
    // A printer match wins, so a device matching both lists is only a printer.
    if (looksLikePrinterTarget(name, vidHex)) return false
    val vid = vidHex?.lowercase()?.trim().orEmpty()
    return nameMatches(name, SCANNER_KEYWORDS) || (vid.isNotEmpty() && vid in SCANNER_VIDS)
}

fun looksLikeScaleTarget(name: String?, vidHex: String?): Boolean {
    // A printer match also excludes scales.
    if (looksLikePrinterTarget(name, vidHex)) return false
    val vid = vidHex?.lowercase()?.trim().orEmpty()
    return nameMatches(name, SCALE_KEYWORDS) || (vid.isNotEmpty() && vid in SCALE_VIDS)
}
