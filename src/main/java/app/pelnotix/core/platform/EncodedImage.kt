/*
 * Main encoded image plus its split parts, as returned by ImagePrep.encode.
 */
package app.pelnotix.core.platform

data class EncodedImage(val main: String, val parts: List<String>)
