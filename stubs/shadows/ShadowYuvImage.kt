/*
 * The host's missing part under Robolectric: Android's YuvImage has no JPEG encoder there
 * (compressToJpeg returns false with no bytes). This Robolectric shadow, registered in
 * robolectric.properties, turns the NV21 region into a Bitmap (full-range BT.601) and writes it
 * with Bitmap.compress.
 */
package shadows

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(YuvImage::class)
class ShadowYuvImage {
	@RealObject
	private lateinit var real: YuvImage

	@Implementation
	fun compressToJpeg(rectangle: Rect, quality: Int, stream: OutputStream): Boolean {
		if (real.yuvFormat != ImageFormat.NV21 || rectangle.isEmpty) return false
		val data = real.yuvData
		val (yStride, vuStride) = real.strides.let { it[0] to it[1] }
		val vuStart = yStride * real.height
		val pixels = IntArray(rectangle.width() * rectangle.height())
		var i = 0
		for (row in rectangle.top until rectangle.bottom) {
			for (col in rectangle.left until rectangle.right) {
				val y = data[row * yStride + col].toInt() and 255
				val vu = vuStart + (row / 2) * vuStride + (col / 2) * 2
				val v = (data[vu].toInt() and 255) - 128
				val u = (data[vu + 1].toInt() and 255) - 128
				pixels[i++] = Color.rgb(
					(y + 1.402f * v).toInt().coerceIn(0, 255),
					(y - 0.344f * u - 0.714f * v).toInt().coerceIn(0, 255),
					(y + 1.772f * u).toInt().coerceIn(0, 255)
				)
			}
		}
		val bitmap = Bitmap.createBitmap(pixels, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888)
		return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
	}
}
