/*
 * Stand-in for ML Kit's BarcodeScannerOptions (ML Kit's decoder is native Android code that
 * cannot load on this JVM): the formats to look for and whether undecoded candidates are returned.
 */
package com.google.mlkit.vision.barcode

class BarcodeScannerOptions private constructor(internal val formats: IntArray, internal val allPotentialBarcodes: Boolean) {
	class Builder {
		private var formats = intArrayOf(0)
		private var allPotentialBarcodes = false

		fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder {
			formats = intArrayOf(format, *moreFormats)
			return this
		}

		fun enableAllPotentialBarcodes(): Builder {
			allPotentialBarcodes = true
			return this
		}

		fun build(): BarcodeScannerOptions = BarcodeScannerOptions(formats, allPotentialBarcodes)
	}
}
