/*
 * Value pairing a string key with its Long revision number.
 */
package app.pelnotix.core.db

data class Doc_rev(
    val key: String,
    val rev: Long
)
