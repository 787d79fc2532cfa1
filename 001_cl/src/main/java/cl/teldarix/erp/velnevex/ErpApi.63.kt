package cl.teldarix.erp.velnevex

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

// Private parsers that turn raw server responses into lists of ERP summaries,
// wrapping decode failures in ApiException.
object ErpApi {
  /**
   * Fallback text for ApiException, used only when the underlying exception carries no message.
   */
  private const val PARSE_ERROR = "No pudimos leer la respuesta del servidor."

  // The products response wraps the list in an object under the "products" key.
  private fun parseProducts(raw: String): List<PreparedProductSummary> {
    val json = Json { configureProductsJson(this) }
    val wrapper = json.decodeFromString(JsonObject.serializer(), raw)
    val productsElement = wrapper["products"]
    // An absent "products" key yields an empty list rather than an error.
    if (productsElement == null) return emptyList()
    // The element is re-encoded to text and decoded again with the same product-specific Json
    // settings.
    return json.decodeFromString(
      ListSerializer(PreparedProductSummary.serializer()),
      productsElement.toString(),
    )
  }

  private fun parsePromotions(raw: String): List<PromotionSummary> =
    runCatching {
      apiJson.decodeFromString(ListSerializer(PromotionSummary.serializer()), raw)
    }.getOrElse { throw ApiException(it.message ?: PARSE_ERROR) }

  private fun parseCombos(raw: String): List<ComboSummary> =
    runCatching {
      apiJson.decodeFromString(ListSerializer(ComboSummary.serializer()), raw)
    }.getOrElse { throw ApiException(it.message ?: PARSE_ERROR) }

  private fun parsePaymentTerminals(raw: String): List<ErpPaymentTerminal> =
    runCatching {
      // Terminals arrive inside an envelope object, unlike the bare arrays decoded by the other
      // parsers.
      apiJson.decodeFromString(ErpPaymentTerminalsEnvelope.serializer(), raw).terminals
    }.getOrElse { throw ApiException(it.message ?: PARSE_ERROR) }

  private fun parseReservations(raw: String): List<ErpReservationInfo> =
    runCatching {
      apiJson.decodeFromString(ListSerializer(ErpReservationInfo.serializer()), raw)
    }.getOrElse { throw ApiException(it.message ?: PARSE_ERROR) }

}
