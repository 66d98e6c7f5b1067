/*
 * Stand-in for CameraX's camera types (the camera is a device; CameraX without one delivers no
 * frame here): only what ScanActivity calls. The picture camera in ProcessCameraProvider
 * implements Camera, CameraControl and CameraInfo.
 */
package androidx.camera.core

import android.graphics.Rect
import android.media.Image
import androidx.lifecycle.LiveData
import com.google.common.util.concurrent.ListenableFuture

interface Camera {
	val cameraControl: CameraControl
	val cameraInfo: CameraInfo
}

interface CameraControl {
	fun enableTorch(torch: Boolean): ListenableFuture<Void?>

	fun setZoomRatio(ratio: Float): ListenableFuture<Void?>

	fun startFocusAndMetering(action: FocusMeteringAction): ListenableFuture<Void?>
}

interface CameraInfo {
	val zoomState: LiveData<ZoomState>

	fun hasFlashUnit(): Boolean
}

interface ZoomState {
	val zoomRatio: Float
	val maxZoomRatio: Float
}

/** A point on the preview, as fractions of its width and height. */
class MeteringPoint internal constructor(val x: Float, val y: Float)

class MeteringPointFactory internal constructor(private val width: () -> Int, private val height: () -> Int) {
	fun createPoint(x: Float, y: Float): MeteringPoint =
		MeteringPoint(x / maxOf(1, width()), y / maxOf(1, height()))
}

class FocusMeteringAction private constructor(val point: MeteringPoint) {
	class Builder(private val point: MeteringPoint) {
		fun build(): FocusMeteringAction = FocusMeteringAction(point)
	}
}

interface ImageInfo {
	val rotationDegrees: Int
}

interface ImageProxy : AutoCloseable {
	val image: Image?
	val imageInfo: ImageInfo
	val width: Int
	val height: Int
	val cropRect: Rect

	override fun close()
}
