/*
 * Contacts gateway that matches nothing and returns an empty list for any text.
 */
package app.pelnotix.core.platform

import app.pelnotix.core.model.ContactHint

object NoContacts : ContactsGateway {
    override suspend fun match(text: String): List<ContactHint> = emptyList()
}
