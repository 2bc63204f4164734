package app.pelnotix.core.sync

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/** A document body as text: null for a missing or JSON null body. */
fun JsonElement?.asText(json: Json): String? =
    when (val e = this) {
        // A Kotlin null and a JSON null both give null.
        null, JsonNull -> null
        // An object is re-encoded with the given Json; anything else is its JSON text.
        is JsonObject -> json.encodeToString(JsonObject.serializer(), e)
        else -> e.toString()
    }
