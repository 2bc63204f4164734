/*
 * A suspending wrapper that runs one pass of the given Sync.
 */
package app.pelnotix.ui

import app.pelnotix.core.sync.Sync

/** 后台跑一次同步。 */
private suspend fun runSync(sync: Sync) {
    sync.run()
}
