package app.pelnotix.ui

/** Voice-note length cap: 3 minutes. */
const val VOICE_MAX_MS = 3 * 60 * 1000L
