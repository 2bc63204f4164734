/*
 * Serializable record of id, kind and text; `when` defaults to null, detail to empty.
 */
package app.pelnotix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class KnownItem(
    val id: String,
    val kind: String,
    val text: String,
    val `when`: String? = null,
    val detail: String = "",
)
