/*
 * Finds contacts mentioned in text; NoContacts is the implementation that returns an empty list.
 */
package app.pelnotix.core.platform

import app.pelnotix.core.model.ContactHint

interface ContactsGateway {
    /** 文本中匹配到的联系人 */
    suspend fun match(text: String): List<ContactHint>
}
