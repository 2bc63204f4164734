package app.pelnotix.ui

/**
 * The Android actual of the shared flag, always true here.
 */
internal actual val isAndroid: Boolean = true
