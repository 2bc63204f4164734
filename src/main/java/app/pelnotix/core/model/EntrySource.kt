/*
 * Entry origins, each carrying one string that serves as both its stored value and its serialized
 * name.
 */
package app.pelnotix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class EntrySource(val db: String) { @SerialName("photos") PHOTOS("photos"),
@SerialName("share") SHARE("share"),
@SerialName("picker") PICKER("picker"),
@SerialName("typed") TYPED("typed"),
@SerialName("voice") VOICE("voice"),
@SerialName("intent") INTENT("intent");

    companion object {
        /**
         * Unlike the other lookups, an unmatched string falls back to SHARE instead of throwing,
         * so of("email") yields SHARE.
         */
        fun of(db: String): EntrySource = entries.firstOrNull { it.db == db } ?: SHARE
    }
}
