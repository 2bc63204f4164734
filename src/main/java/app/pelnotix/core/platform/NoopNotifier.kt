/*
 * Singleton Notifier whose eventAdded and setBadge ignore their arguments.
 */
package app.pelnotix.core.platform

/** 不做任何事的 Notifier。 */
object NoopNotifier : Notifier {
    override fun eventAdded(eventId: String, text: String) {}
    override fun setBadge(count: Int) {}
}
