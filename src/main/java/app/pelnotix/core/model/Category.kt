/*
 * Fixed set of four categories, each serialized as its lowercase SerialName instead of the
 * constant name.
 */
package app.pelnotix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Category {
    @SerialName("meeting") MEETING,
    @SerialName("meal") MEAL,
    @SerialName("travel") TRAVEL,
    @SerialName("other") OTHER,
}
