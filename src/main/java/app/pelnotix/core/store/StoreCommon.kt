/*
 * Shared store helpers: random record ids, one configured JSON codec, and list serializers for
 * strings, history entries and trace steps.
 */
package app.pelnotix.core.store

import app.pelnotix.core.model.HistoryEntry
import app.pelnotix.core.model.TraceStep
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/** Generate a new random UUID string for a record id. */
@OptIn(ExperimentalUuidApi::class)
fun newId(): String = Uuid.random().toString()

/**
 * Decoding skips unknown keys; encoding leaves out null-valued properties but still writes
 * properties that hold their default values.
 */
val json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
}

internal val stringList: KSerializer<List<String>> = ListSerializer(String.serializer())
internal val historyList: KSerializer<List<HistoryEntry>> = ListSerializer(HistoryEntry.serializer())
internal val traceList: KSerializer<List<TraceStep>> = ListSerializer(TraceStep.serializer())
