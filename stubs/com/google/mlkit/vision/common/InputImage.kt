/*
 * Stand-in for ML Kit's InputImage (ML Kit's decoder is native Android code that cannot load on
 * this JVM): the image's luminance, read from a YUV frame's Y plane with its row and pixel strides
 * or from a bitmap's pixels, and turned upright by the rotation.
 */
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.media.Image

class InputImage private constructor(val width: Int, val height: Int, internal val luminance: ByteArray) {
	companion object {
		@JvmStatic
		fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
			val plane = image.planes[0]
			val buffer = plane.buffer
			val w = image.width
			val h = image.height
			val y = ByteArray(w * h)
			for (row in 0 until h) {
				for (col in 0 until w) y[row * w + col] = buffer.get(row * plane.rowStride + col * plane.pixelStride)
			}
			return upright(y, w, h, rotationDegrees)
		}

		@JvmStatic
		fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
			val w = bitmap.width
			val h = bitmap.height
			val pixels = IntArray(w * h)
			bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
			val y = ByteArray(w * h) { i ->
				val p = pixels[i]
				(((p shr 16 and 255) * 299 + (p shr 8 and 255) * 587 + (p and 255) * 114) / 1000).toByte()
			}
			return upright(y, w, h, rotationDegrees)
		}

		// Rotates clockwise by the degrees the frame must turn to stand upright.
		private fun upright(y: ByteArray, w: Int, h: Int, rotationDegrees: Int): InputImage {
			if (rotationDegrees == 180) return InputImage(w, h, y.reversedArray())
			if (rotationDegrees != 90 && rotationDegrees != 270) return InputImage(w, h, y)
			val out = ByteArray(w * h)
			for (row in 0 until h) {
				for (col in 0 until w) {
					val to = if (rotationDegrees == 90) col * h + (h - 1 - row) else (w - 1 - col) * h + row
					out[to] = y[row * w + col]
				}
			}
			return InputImage(h, w, out)
		}
	}
}
