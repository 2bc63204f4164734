/*
 * Fixes the platform flag to true for the Android build.
 */
package app.pelnotix.ui

internal val isAndroid: Boolean = true
