/*
 * Lists three operations, serialized as the lowercase strings create, update and cancel.
 */
package app.pelnotix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Op {
    @SerialName("create") CREATE,
    @SerialName("update") UPDATE,
    @SerialName("cancel") CANCEL
}
