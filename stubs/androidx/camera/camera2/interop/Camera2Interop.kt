/*
 * Stand-in for CameraX's Camera2 interop (the camera is a device; CameraX without one delivers no
 * frame here): the picture camera has no autofocus to set, so capture request options are taken
 * and have no effect.
 */
package androidx.camera.camera2.interop

import android.hardware.camera2.CaptureRequest

object Camera2Interop {
	class Extender(builder: Any) {
		fun <ValueT> setCaptureRequestOption(key: CaptureRequest.Key<ValueT>, value: ValueT): Extender = this
	}
}
