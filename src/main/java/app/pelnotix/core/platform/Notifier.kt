/*
 * Notification port that announces an added event by id and text and sets a badge count.
 */
package app.pelnotix.core.platform

interface Notifier {
    fun eventAdded(eventId: String, text: String)
    fun setBadge(count: Int)
}
