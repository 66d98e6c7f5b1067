/*
 * Maps the names that the formats option gives (QR_CODE, EAN_13 and so on) to ML Kit's barcode
 * format constants and back, and tells decoded barcodes from the undecoded candidates that
 * enableAllPotentialBarcodes adds to the results.
 */
package uts.sdk.modules.uporderScan

import com.google.mlkit.vision.barcode.common.Barcode

object SymbologyUtil {
	private val FORMATS: Map<String, Int> = linkedMapOf(
		"QR_CODE" to Barcode.FORMAT_QR_CODE,
		"EAN_13" to Barcode.FORMAT_EAN_13,
		"EAN_8" to Barcode.FORMAT_EAN_8,
		"CODE_128" to Barcode.FORMAT_CODE_128,
		"CODE_39" to Barcode.FORMAT_CODE_39,
		"CODE_93" to Barcode.FORMAT_CODE_93,
		"CODABAR" to Barcode.FORMAT_CODABAR,
		"ITF" to Barcode.FORMAT_ITF,
		"UPC_A" to Barcode.FORMAT_UPC_A,
		"UPC_E" to Barcode.FORMAT_UPC_E,
		"PDF417" to Barcode.FORMAT_PDF417,
		"DATA_MATRIX" to Barcode.FORMAT_DATA_MATRIX,
		"AZTEC" to Barcode.FORMAT_AZTEC
	)

	/** "QR_CODE, EAN_13" 得到 [QR_CODE, EAN_13] 的常量；空白与未知名称被丢弃，全部丢弃时返回 [FORMAT_ALL_FORMATS]。 */
	@JvmStatic
	fun parseFormatList(csv: String): IntArray {
		val formats = csv.split(",").mapNotNull { FORMATS[it.trim()] }
		return if (formats.isEmpty()) intArrayOf(Barcode.FORMAT_ALL_FORMATS) else formats.toIntArray()
	}

	/** 码型常量转名称；未知常量返回 "UNKNOWN"。 */
	@JvmStatic
	fun nameOf(format: Int): String {
		for ((name, value) in FORMATS) {
			if (value == format) return name
		}
		return "UNKNOWN"
	}

	/** 只有带非空 rawValue 的码才算解出；仅检测到、未解出的候选码返回 false。 */
	@JvmStatic
	fun isDecodedText(barcode: Barcode): Boolean = !barcode.rawValue.isNullOrEmpty()
}
