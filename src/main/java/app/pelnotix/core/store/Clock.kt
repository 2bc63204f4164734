/*
 * Supplies the current time in milliseconds through one method, so any lambda can serve.
 */
package app.pelnotix.core.store

fun interface Clock { fun nowMs(): Long }
