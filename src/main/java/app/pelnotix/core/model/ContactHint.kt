/*
 * Serializable pair of alias and name strings, with property names as JSON keys.
 */
package app.pelnotix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ContactHint(
    val alias: String,
    val name: String,
)
