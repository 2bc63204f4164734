package app.pelnotix.core

import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.Json

/**
 * Default and null fields are left out of the encoded output.
 */
val prettyJson = Json { prettyPrint = true; encodeDefaults = false; explicitNulls = false }

fun LocalDate.minusOneDay(): LocalDate =
    LocalDate.fromEpochDays(toEpochDays() - 1)
