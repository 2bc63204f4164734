/*
 * Adapts Clock to a plain function that returns its current epoch milliseconds.
 */
package app.pelnotix.core

import app.pelnotix.core.store.Clock

internal class NowMillis(private val clock: Clock) : () -> Long {
    override fun invoke(): Long = clock.nowMs()
}
