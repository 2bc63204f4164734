/*
 * Pair of ref_type and ref_id strings, either of which may be null.
 */
package app.pelnotix.core.db

data class Search(
    val ref_type: String?,
    val ref_id: String?,
)
