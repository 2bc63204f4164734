// Stands in for ML Kit's ChineseTextRecognizerOptions (com.google.mlkit.vision.text.chinese): the
// options MlKitOcr builds; the recognizer reads Chinese (tesseract chi_sim) with them.
package com.google.mlkit.vision.text.chinese

class ChineseTextRecognizerOptions private constructor(val language: String) {
    class Builder {
        fun build() = ChineseTextRecognizerOptions("chi_sim")
    }
}
