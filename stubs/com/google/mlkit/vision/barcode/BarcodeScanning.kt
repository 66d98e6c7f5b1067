/*
 * Stand-in for ML Kit's BarcodeScanning and BarcodeScanner (ML Kit's decoder is native Android
 * code that cannot load on this JVM). Decoding is handed to ZXing: every code of the requested
 * formats found in the image's luminance is returned with its box; with all potential barcodes
 * enabled and nothing decoded, a QR code that ZXing can locate but not read is returned as an
 * undecoded candidate. The Task comes from play-services-tasks.
 */
package com.google.mlkit.vision.barcode

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.ResultPoint
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import com.google.zxing.qrcode.detector.Detector

object BarcodeScanning {
	@JvmStatic
	fun getClient(options: BarcodeScannerOptions): BarcodeScanner = BarcodeScanner(options)
}

class BarcodeScanner internal constructor(private val options: BarcodeScannerOptions) {
	private val zxingFormats: Map<Int, BarcodeFormat> = mapOf(
		Barcode.FORMAT_CODE_128 to BarcodeFormat.CODE_128,
		Barcode.FORMAT_CODE_39 to BarcodeFormat.CODE_39,
		Barcode.FORMAT_CODE_93 to BarcodeFormat.CODE_93,
		Barcode.FORMAT_CODABAR to BarcodeFormat.CODABAR,
		Barcode.FORMAT_DATA_MATRIX to BarcodeFormat.DATA_MATRIX,
		Barcode.FORMAT_EAN_13 to BarcodeFormat.EAN_13,
		Barcode.FORMAT_EAN_8 to BarcodeFormat.EAN_8,
		Barcode.FORMAT_ITF to BarcodeFormat.ITF,
		Barcode.FORMAT_QR_CODE to BarcodeFormat.QR_CODE,
		Barcode.FORMAT_UPC_A to BarcodeFormat.UPC_A,
		Barcode.FORMAT_UPC_E to BarcodeFormat.UPC_E,
		Barcode.FORMAT_PDF417 to BarcodeFormat.PDF_417,
		Barcode.FORMAT_AZTEC to BarcodeFormat.AZTEC
	)

	fun process(image: InputImage): Task<List<Barcode>> =
		try {
			Tasks.forResult(decode(image))
		} catch (e: Exception) {
			Tasks.forException(e)
		}

	fun close() {}

	// The formats come from the options alone, so the hints are built once, not for every frame.
	private val wanted = if (options.formats.contains(Barcode.FORMAT_ALL_FORMATS)) zxingFormats.values.toList()
		else options.formats.toList().mapNotNull { zxingFormats[it] }
	private val hints = mapOf(DecodeHintType.POSSIBLE_FORMATS to wanted, DecodeHintType.TRY_HARDER to true)

	private fun decode(image: InputImage): List<Barcode> {
		val source = PlanarYUVLuminanceSource(image.luminance, image.width, image.height, 0, 0, image.width, image.height, false)
		val bitmap = BinaryBitmap(HybridBinarizer(source))
		val found = try {
			GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(bitmap, hints).toList()
		} catch (_: ReaderException) {
			emptyList()
		}
		val barcodes = found.map { r ->
			val format = zxingFormats.entries.firstOrNull { it.value == r.barcodeFormat }?.key ?: Barcode.FORMAT_UNKNOWN
			Barcode(r.text, format, boxOf(r.resultPoints))
		}
		if (barcodes.isNotEmpty() || !options.allPotentialBarcodes || !wanted.contains(BarcodeFormat.QR_CODE)) return barcodes
		return try {
			listOf(Barcode(null, Barcode.FORMAT_QR_CODE, boxOf(Detector(bitmap.blackMatrix).detect(hints).points)))
		} catch (_: ReaderException) {
			emptyList()
		}
	}

	private fun boxOf(points: Array<ResultPoint?>?): Rect? {
		val known = points?.filterNotNull() ?: return null
		if (known.isEmpty()) return null
		return Rect(
			known.minOf { it.x }.toInt(), known.minOf { it.y }.toInt(),
			known.maxOf { it.x }.toInt(), known.maxOf { it.y }.toInt()
		)
	}
}
