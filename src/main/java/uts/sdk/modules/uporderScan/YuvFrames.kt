/*
 * Turns a YUV_420_888 camera frame, or a ready Bitmap, into a JPEG file of about 110 KB at most.
 * For a frame, saveJpeg narrows the crop to its centre and packs the planes into NV21 through
 * toNv21. It then encodes that region with YuvImage, decodes it back to a Bitmap and rotates it
 * with transform. Both entry points pass their Bitmap to writeWithinBudget, which tries the
 * long-side tiers and qualities in order and writes the first encoding that fits. Every failure is
 * swallowed and reported as a null path.
 */
package uts.sdk.modules.uporderScan

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * YUV 帧 -> JPEG 工具
 * - 中心裁切：取中心区域（默认 70%）
 * - **严格控制体积**：多档渐进（分辨率 + 质量）逐个尝试，首个压到目标大小以内即返回
 */
object YuvFrames {

	/** 保留中心区域的比例（0~1）。0.7 表示保留中心 70%。 */
	private const val CENTER_KEEP = 0.70f

	/** JPEG 体积硬上限，110 KB */
	private const val TARGET_MAX_BYTES = 110 * 1024

	/** 首次压缩的 JPEG 质量 */
	private const val FIRST_PASS_QUALITY = 88

	/**
	 * 渐进候选档位：每个长边档下依次尝试各质量，按优先级从高到低。
	 * - 保存时逐档尝试，**首个压到 TARGET_MAX_BYTES 以内即返回**；
	 * - 若全部档位都无法压到目标，返回最后一个档位结果。
	 */
	private val LONG_SIDES = intArrayOf(1280, 1024, 860)
	/**
	 * These qualities are tried in this order within each long-side tier, so each tier gives up to
	 * three encodings before the next smaller tier is built, for at most nine attempts.
	 */
	private val QUALITIES = intArrayOf(78, 68, 58)

	/**
	 * 把一帧 Image 转成 JPEG 并写入 [dir]/[baseName].jpg。
	 *
	 * @return 写入成功返回文件绝对路径；失败返回 null。
	 */
	fun saveJpeg(
		image: android.media.Image,
		width: Int,
		height: Int,
		cropRect: Rect,
		rotationDegrees: Int,
		dir: File,
		baseName: String,
	): String? {
		// This JPEG is encoded at the higher first-pass quality because it only feeds the decode
		// and rotation below, and the budget passes encode it again.
		val srcBytes = toJpegBytes(image, width, height, centerCrop(cropRect, width, height), FIRST_PASS_QUALITY) ?: return null
		if (!dir.exists()) {
			// A directory that cannot be created ends the call with null before any decoding work.
			if (!dir.mkdirs()) return null
		}
		// 旋转、再多档渐进压至目标体积
		var bitmap: Bitmap? = null
		var srcBmp: Bitmap? = null
		return try {
			srcBmp = BitmapFactory.decodeByteArray(srcBytes, 0, srcBytes.size) ?: return null
			// A maxLongSide of 0 means rotate only, so the full decoded size is kept and shrinking
			// is left to the tiers in writeWithinBudget.
			bitmap = transform(srcBmp, rotationDegrees, maxLongSide = 0)  // 原始分辨率开始，逐档降
			writeWithinBudget(bitmap, dir, baseName)
		} catch (e: Exception) {
			null
		} finally {
			// With no rotation, createBitmap may return srcBmp itself, and the identity check
			// leaves that instance to the next line.
			if (bitmap != null && bitmap !== srcBmp && !bitmap.isRecycled) try { bitmap.recycle() } catch (_: Exception) {}
			if (srcBmp != null && !srcBmp.isRecycled) try { srcBmp.recycle() } catch (_: Exception) {}
		}
	}

	/**
	 * 直接把 Android Bitmap 压成渐进档并写入 [dir]/[baseName].jpg
	 * @return 成功返回文件绝对路径；失败返回 null。
	 */
	fun saveBitmap(bitmap: Bitmap, dir: File, baseName: String): String? {
		// Unlike saveJpeg, the caller's Bitmap is used unrotated and is never recycled here, so it
		// stays owned by the caller.
		if (!dir.exists()) {
			if (!dir.mkdirs()) return null
		}
		return try {
			writeWithinBudget(bitmap, dir, baseName)
		} catch (e: Exception) {
			null
		}
	}

	/**
	 * 在已旋转 Bitmap 上做渐进档压缩、首个过“压到 TARGET_MAX_BYTES 以内”的档即落盘。
	 * 全部档位都不够达标，则兜底返回最后一档。
	 */
	private fun writeWithinBudget(bitmap: Bitmap, dir: File, baseName: String): String? {
		// This holds the most recent over-budget encoding, which after both loops comes from the
		// smallest tier at the lowest quality that compressed.
		var lastBytes: ByteArray? = null
		for (maxSide in LONG_SIDES) {
			// Bitmaps no longer than the tier are encoded directly. For example, a 2000x1500
			// bitmap becomes 1280x960 at scale 0.64, then 1024x768, then 860x645.
			val candidate = if (longSideOf(bitmap) <= maxSide) bitmap else transform(bitmap, 0, maxSide)
			for (q in QUALITIES) {
				val bytes = compress(candidate, q) ?: continue
				// The budget is 110 * 1024 = 112640 bytes, and a result of exactly that size
				// passes.
				if (bytes.size <= TARGET_MAX_BYTES) {
					val path = writeBytes(bytes, dir, baseName)
					// Scaled copies belong to this method and are freed once their bytes are
					// written, while the input Bitmap is left to its owner.
					if (candidate !== bitmap) recycleQuietly(candidate)
					return path
				}
				// Only encodings over the budget reach this line, so the fallback write below
				// produces a file above the cap.
				lastBytes = bytes
			}
			// Each scaled copy is freed before the next, smaller tier is built, so at most one
			// scaled copy exists at a time.
			if (candidate !== bitmap) recycleQuietly(candidate)
		}
		// 全部档位都压不到目标，兜底用最后一档
		return if (lastBytes != null) writeBytes(lastBytes, dir, baseName) else null
	}

	/** 把 Bitmap 用给定 JPEG 质量压成字节数组。 */
	private fun compress(bitmap: Bitmap, quality: Int): ByteArray? {
		return try {
			val out = ByteArrayOutputStream()
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
			val bytes = out.toByteArray()
			out.close()
			bytes
		} catch (e: Exception) {
			null
		}
	}

	/** 把字节数组写入 [dir]/[baseName].jpg，返回绝对路径或 null。 */
	private fun writeBytes(bytes: ByteArray, dir: File, baseName: String): String? {
		return try {
			val file = File(dir, "$baseName.jpg")
			FileOutputStream(file).use { it.write(bytes) }
			file.absolutePath
		} catch (e: Exception) {
			null
		}
	}

	private fun recycleQuietly(bitmap: Bitmap) {
		try {
			if (!bitmap.isRecycled) bitmap.recycle()
		} catch (_: Exception) {
		}
	}

	/**
	 * 按需旋转与限长边缩放，返回新 Bitmap。
	 * @param maxLongSide 长边上限，<=0 表示不限制
	 */
	private fun transform(src: Bitmap, rotationDegrees: Int, maxLongSide: Int): Bitmap {
		val matrix = Matrix()
		if (rotationDegrees != 0) {
			matrix.postRotate(rotationDegrees.toFloat())
		}
		val srcLong = if (rotationDegrees == 90 || rotationDegrees == 270) src.height else src.width
		val srcShort = if (rotationDegrees == 90 || rotationDegrees == 270) src.width else src.height
		// Scaling only ever shrinks the image. When maxLongSide is 0 or less, or the source
		// already fits, the matrix holds the rotation alone.
		if (maxLongSide > 0 && maxOf(srcLong, srcShort) > maxLongSide) {
			val scale = maxLongSide / maxOf(srcLong, srcShort).toFloat()
			matrix.postScale(scale, scale)
		}
		return Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
	}

	/** 取中心 CENTER_KEEP 区域的矩形 */
	private fun centerCrop(rect: Rect, width: Int, height: Int): Rect {
		// The incoming rect is clamped into the frame first, so negative or oversized bounds
		// cannot place the crop outside the image.
		val left = rect.left.coerceIn(0, width)
		val top = rect.top.coerceIn(0, height)
		val right = rect.right.coerceIn(left, width)
		val bottom = rect.bottom.coerceIn(top, height)
		val w = right - left
		val h = bottom - top
		// An empty rect falls back to the whole frame, uncropped rather than reduced to its
		// centre.
		if (w <= 0 || h <= 0) return Rect(0, 0, width, height)
		// For example, a 1000x800 rect at the origin keeps 700x560, offset by (150,120), giving
		// Rect(150,120,850,680). coerceAtLeast stops a very thin side from becoming zero.
		val keptW = (w * CENTER_KEEP).toInt().coerceAtLeast(1)
		val keptH = (h * CENTER_KEEP).toInt().coerceAtLeast(1)
		val cx = left + (w - keptW) / 2
		val cy = top + (h - keptH) / 2
		return Rect(cx, cy, cx + keptW, cy + keptH)
	}

	/** 取位图长边。 */
	private fun longSideOf(bitmap: Bitmap): Int = maxOf(bitmap.width, bitmap.height)

	/** Image(YUV_420_888) -> NV21 -> JPEG */
	private fun toJpegBytes(image: android.media.Image, width: Int, height: Int, cropRect: Rect, quality: Int): ByteArray? {
		return try {
			val nv21 = toNv21(image, width, height) ?: return null
			val rect = Rect(cropRect)
			rect.left = rect.left.coerceIn(0, width)
			rect.top = rect.top.coerceIn(0, height)
			rect.right = rect.right.coerceIn(rect.left, width)
			rect.bottom = rect.bottom.coerceIn(rect.top, height)
			// If the rect is empty after clamping, the whole frame is encoded instead.
			val finalRect = if (rect.width() > 0 && rect.height() > 0) rect else Rect(0, 0, width, height)
			// Passing null strides tells YuvImage that the rows are packed at the frame width,
			// which is the layout toNv21 builds.
			val yuv = YuvImage(nv21, ImageFormat.NV21, width, height, null)
			val out = ByteArrayOutputStream()
			yuv.compressToJpeg(finalRect, quality, out)
			val bytes = out.toByteArray()
			out.close()
			bytes
		} catch (e: Exception) {
			null
		}
	}

	/** 把 Image 的 3 个平面拼成 NV21 byte[]（Y + VU） */
	private fun toNv21(image: android.media.Image, width: Int, height: Int): ByteArray? {
		return try {
			val planes = image.planes
			// With fewer than three planes the Image is not planar YUV, and null aborts the save.
			if (planes.size < 3) return null
			val yPlane = planes[0]
			val uPlane = planes[1]
			val vPlane = planes[2]
			val yRowStride = yPlane.rowStride
			val yPixelStride = yPlane.pixelStride
			val uRowStride = uPlane.rowStride
			val uPixelStride = uPlane.pixelStride
			val vRowStride = vPlane.rowStride
			val vPixelStride = vPlane.pixelStride
			val ySize = width * height
			// The array holds full-resolution Y followed by quarter-resolution chroma at two bytes
			// per pair. A 640x480 frame gives 307200 + 153600 = 460800 bytes.
			val nv21 = ByteArray(ySize * 3 / 2)
			// Y
			var pos = 0
			// Packed luma is copied one row at a time, positioned at row * rowStride, so any row
			// padding beyond the width is skipped.
			if (yPixelStride == 1) {
				for (row in 0 until height) {
					yPlane.buffer.position(row * yRowStride)
					yPlane.buffer.get(nv21, pos, width)
					pos += width
				}
			} else {
				val ybuf = yPlane.buffer
				pos = 0
				for (row in 0 until height) {
					for (col in 0 until width) {
						nv21[pos++] = ybuf.get(row * yRowStride + col * yPixelStride)
					}
				}
			}
			// UV：NV21 的色度行是交错的 VU，两平面无论是否紧凑都逐像素交错写入
			val uBuffer = uPlane.buffer
			val vBuffer = vPlane.buffer
			pos = ySize
			// For each 2x2 block, V is written before U, reading each sample at row *
			// rowStride + col * pixelStride.
			for (row in 0 until height / 2) {
				for (col in 0 until width / 2) {
					nv21[pos++] = vBuffer.get(row * vRowStride + col * vPixelStride)
					nv21[pos++] = uBuffer.get(row * uRowStride + col * uPixelStride)
				}
			}
			nv21
		} catch (e: Exception) {
			null
		}
	}

}
