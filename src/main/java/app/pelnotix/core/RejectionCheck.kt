/*
 * Exposes the store's rejection lookup as a function from an id to a Boolean.
 */
package app.pelnotix.core

import app.pelnotix.core.store.Store

/** 查询某条目是否已被拒绝。 */
internal class RejectionCheck(private val store: Store) : (String) -> Boolean {
    override fun invoke(id: String): Boolean = store.isRejected(id)
}
