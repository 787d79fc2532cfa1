// Stand-in for the ERP REST API that can't be had here: the server's state.
// Every collection is a list of JSON objects (each with an "id"); business data carries "businessId".
// The whole state is written to the data file after each change and read back at start; a missing
// data file starts from the seed file (stubs/seed.json).
package stub

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class StubState(private val dataFile: File, seedFile: File?) {
    private val lock = Any()
    private val collections = LinkedHashMap<String, MutableList<JsonObject>>()
    private val values = LinkedHashMap<String, JsonElement>()
    private var depth = 0

    init {
        val source = when {
            dataFile.isFile -> dataFile
            seedFile != null && seedFile.isFile -> seedFile
            else -> error("No existe ${dataFile.path} ni un archivo semilla (stubs/seed.json)")
        }
        val root = stateJson.parseToJsonElement(source.readText()).jsonObject
        root.forEach { (key, value) ->
            if (value is JsonArray) collections[key] = value.map { it.jsonObject }.toMutableList()
            else values[key] = value
        }
        if (source != dataFile) save()
    }

    /** Runs [block] alone; the state is saved once when the outermost write ends. */
    fun <T> write(block: StubState.() -> T): T = synchronized(lock) {
        depth++
        try {
            block()
        } finally {
            depth--
            if (depth == 0) save()
        }
    }

    fun <T> read(block: StubState.() -> T): T = synchronized(lock) { block() }

    fun all(name: String): List<JsonObject> = read { collections[name]?.toList().orEmpty() }

    fun inBusiness(name: String, businessId: String): List<JsonObject> =
        all(name).filter { it.str("businessId") == businessId }

    fun find(name: String, predicate: (JsonObject) -> Boolean): JsonObject? =
        read { collections[name]?.firstOrNull(predicate) }

    fun byId(name: String, id: String?): JsonObject? =
        if (id == null) null else find(name) { it.str("id") == id }

    fun insert(name: String, record: JsonObject): JsonObject = write {
        collections.getOrPut(name) { mutableListOf() }.add(record)
        record
    }

    /** Replaces the first record matching [predicate] with [change] of it; null when none matches. */
    fun update(name: String, predicate: (JsonObject) -> Boolean, change: (JsonObject) -> JsonObject): JsonObject? = write {
        val list = collections[name] ?: return@write null
        val index = list.indexOfFirst(predicate)
        if (index < 0) return@write null
        change(list[index]).also { list[index] = it }
    }

    fun updateById(name: String, id: String, change: (JsonObject) -> JsonObject): JsonObject? =
        update(name, { it.str("id") == id }, change)

    fun removeWhere(name: String, predicate: (JsonObject) -> Boolean): Int = write {
        val list = collections[name] ?: return@write 0
        val before = list.size
        list.removeAll(predicate)
        before - list.size
    }

    fun value(name: String): JsonElement? = read { values[name] }

    fun setValue(name: String, value: JsonElement) = write { values[name] = value }

    private fun save() {
        val root = JsonObject(values + collections.mapValues { JsonArray(it.value) })
        dataFile.absoluteFile.parentFile?.mkdirs()
        val temp = File(dataFile.absoluteFile.parentFile, dataFile.name + ".tmp")
        temp.writeText(stateJson.encodeToString(JsonObject.serializer(), root))
        Files.move(temp.toPath(), dataFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    private companion object {
        val stateJson = Json { prettyPrint = true }
    }
}
