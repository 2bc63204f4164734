/*
 * Plain value holder pairing an invite's name with its code.
 */
package app.pelnotix.core.account

data class NewInvite(val name: String, val code: String)
