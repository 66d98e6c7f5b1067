/*
 * Stand-in for CameraX's ProcessCameraProvider and the camera behind it (the camera is a device;
 * CameraX without one delivers no frame here). What the camera sees is a picture file: the system
 * property camera.scene names it, and setScene changes it while the page runs. While bound with an
 * analyzer set and the page started, the camera streams that picture, scaled to fit the analysis
 * target resolution, as YUV_420_888 frames (rotation 0, the crop rect the whole frame) to the
 * analyzer on its executor, about one each 100 ms and each only after the previous frame was
 * closed; with no picture, no frames. It has a flash, a zoom ceiling of 8, and takes zoom, focus
 * and torch calls, whose futures complete at once.
 */
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.ZoomState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

class ProcessCameraProvider private constructor() {
	private var camera: SceneCamera? = null

	fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, group: UseCaseGroup): Camera {
		camera?.stop()
		val cam = SceneCamera(owner, group.useCases.filterIsInstance<ImageAnalysis>().firstOrNull())
		camera = cam
		cam.start()
		return cam
	}

	fun unbindAll() {
		camera?.stop()
		camera = null
	}

	companion object {
		private val instance = ProcessCameraProvider()

		@JvmStatic
		fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = DoneFuture(instance)

		/** Points the camera at another picture file; null leaves it looking at nothing. */
		@JvmStatic
		fun setScene(path: String?) {
			if (path == null) System.clearProperty("camera.scene") else System.setProperty("camera.scene", path)
		}
	}
}

internal class DoneFuture<V>(private val value: V) : ListenableFuture<V> {
	override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
	override fun cancel(mayInterruptIfRunning: Boolean) = false
	override fun isCancelled() = false
	override fun isDone() = true
	override fun get(): V = value
	override fun get(timeout: Long, unit: TimeUnit): V = value
}

private class SceneZoom(override val zoomRatio: Float) : ZoomState {
	override val maxZoomRatio: Float = 8f
}

private class SceneCamera(private val owner: LifecycleOwner, private val analysis: ImageAnalysis?) :
	Camera, CameraControl, CameraInfo {
	private val zoom = MutableLiveData<ZoomState>(SceneZoom(1f))
	@Volatile private var running = false
	@Volatile private var frameOpen = false
	private var torchOn = false
	private var loadedFrom = ""
	private var picture: YuvPicture? = null

	override val cameraControl: CameraControl get() = this
	override val cameraInfo: CameraInfo get() = this
	override val zoomState: LiveData<ZoomState> get() = zoom

	override fun hasFlashUnit() = true

	override fun enableTorch(torch: Boolean): ListenableFuture<Void?> {
		torchOn = torch
		return DoneFuture(null)
	}

	override fun setZoomRatio(ratio: Float): ListenableFuture<Void?> {
		zoom.value = SceneZoom(ratio.coerceIn(1f, 8f))
		return DoneFuture(null)
	}

	override fun startFocusAndMetering(action: FocusMeteringAction): ListenableFuture<Void?> = DoneFuture(null)

	fun start() {
		running = true
		thread(isDaemon = true, name = "scene-camera") {
			while (running) {
				try {
					sendFrame()
				} catch (_: Exception) {
				}
				Thread.sleep(100)
			}
		}
	}

	fun stop() {
		running = false
	}

	private fun sendFrame() {
		val (executor, analyzer) = analysis?.target ?: return
		if (frameOpen || !owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
		val frame = loadPicture() ?: return
		frameOpen = true
		executor.execute { analyzer.analyze(SceneFrame(SceneImage(frame)) { frameOpen = false }) }
	}

	// The picture is decoded again only when another file, or a newer one, is shown.
	private fun loadPicture(): YuvPicture? {
		val file = File(System.getProperty("camera.scene") ?: return null)
		if (!file.isFile) return null
		val key = file.absolutePath + "@" + file.lastModified()
		if (key != loadedFrom) {
			val bytes = file.readBytes()
			val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
			picture = YuvPicture.of(fitTarget(bitmap))
			loadedFrom = key
		}
		return picture
	}

	private fun fitTarget(bitmap: Bitmap): Bitmap {
		val target = analysis?.targetResolution ?: return bitmap
		val scale = minOf(target.width / bitmap.width.toFloat(), target.height / bitmap.height.toFloat())
		val w = maxOf(2, (bitmap.width * scale).toInt())
		val h = maxOf(2, (bitmap.height * scale).toInt())
		return Bitmap.createScaledBitmap(bitmap, w, h, true)
	}
}

/** A picture as I420 planes (full-range BT.601), both sides cut to even lengths. */
private class YuvPicture(val width: Int, val height: Int, val y: ByteArray, val u: ByteArray, val v: ByteArray) {
	companion object {
		fun of(bitmap: Bitmap): YuvPicture {
			val w = bitmap.width and 1.inv()
			val h = bitmap.height and 1.inv()
			val pixels = IntArray(w * h)
			bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
			val y = ByteArray(w * h)
			val u = ByteArray(w * h / 4)
			val v = ByteArray(w * h / 4)
			for (row in 0 until h) {
				for (col in 0 until w) {
					val p = pixels[row * w + col]
					val r = p shr 16 and 255
					val g = p shr 8 and 255
					val b = p and 255
					y[row * w + col] = clamp((77 * r + 150 * g + 29 * b + 128) shr 8)
					if (row % 2 == 0 && col % 2 == 0) {
						val i = (row / 2) * (w / 2) + col / 2
						u[i] = clamp(((-43 * r - 85 * g + 128 * b + 128) shr 8) + 128)
						v[i] = clamp(((128 * r - 107 * g - 21 * b + 128) shr 8) + 128)
					}
				}
			}
			return YuvPicture(w, h, y, u, v)
		}

		private fun clamp(value: Int): Byte = value.coerceIn(0, 255).toByte()
	}
}

private class ScenePlane(bytes: ByteArray, private val rowStride: Int) : Image.Plane() {
	private val bytes: ByteBuffer = ByteBuffer.wrap(bytes)

	override fun getRowStride() = rowStride
	override fun getPixelStride() = 1
	override fun getBuffer(): ByteBuffer = bytes
}

private class SceneImage(private val picture: YuvPicture) : Image() {
	private val planeArray: Array<Plane> = arrayOf(
		ScenePlane(picture.y, picture.width), ScenePlane(picture.u, picture.width / 2), ScenePlane(picture.v, picture.width / 2)
	)
	private val stamp = System.nanoTime()

	override fun getFormat() = ImageFormat.YUV_420_888
	override fun getWidth() = picture.width
	override fun getHeight() = picture.height
	override fun getTimestamp() = stamp
	override fun getTransform() = 0
	override fun getScalingMode() = 0
	override fun getPlanes(): Array<Plane> = planeArray
	override fun close() {}
}

private class SceneFrame(override val image: SceneImage, private val onClose: () -> Unit) : ImageProxy {
	private val closed = AtomicBoolean(false)

	override val imageInfo: ImageInfo = object : ImageInfo {
		override val rotationDegrees = 0
	}
	override val width: Int get() = image.width
	override val height: Int get() = image.height
	override val cropRect: Rect get() = Rect(0, 0, width, height)

	override fun close() {
		if (closed.compareAndSet(false, true)) onClose()
	}
}
