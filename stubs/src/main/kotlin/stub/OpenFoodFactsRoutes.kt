// Stand-in for the Open Food Facts product lookup, which can't be reached here: the
// program asks it for a barcode it doesn't know (-Dteldarix.openfoodfacts.url points it here). It
// answers from the "openFoodFacts" records of the data file ({barcode, product_name, brands,
// categories_tags, image_url}); an unknown code is a 404, as "not found".
package stub

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

fun Route.openFoodFactsRoutes(state: StubState) {
    get("/api/v2/product/{file}") {
        val barcode = call.parameters["file"].orEmpty().removeSuffix(".json")
        val product = state.find("openFoodFacts") { it.str("barcode") == barcode }
            ?: throw HttpError(HttpStatusCode.NotFound, "product not found")
        call.respondJson(buildJsonObject { put("code", barcode); put("status", 1); put("product", product) })
    }
}
