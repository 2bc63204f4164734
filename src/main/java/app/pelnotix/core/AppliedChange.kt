/*
 * Serializable record of one keyed change; prior text may be null.
 */
package app.pelnotix.core

import kotlinx.serialization.Serializable

@Serializable
data class AppliedChange(
    val op: String,
    val key: String,
    val before: String?, // предыдущий текст
    val text: String,    // сохранённый текст
)
