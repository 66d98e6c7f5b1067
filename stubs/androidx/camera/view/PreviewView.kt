/*
 * Stand-in for CameraX's PreviewView (the camera is a device; CameraX without one delivers no
 * frame here): a plain FrameLayout that shows no picture. Its viewport and metering points follow
 * the view's own size.
 */
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import androidx.camera.core.MeteringPointFactory
import androidx.camera.core.Preview
import androidx.camera.core.ViewPort

class PreviewView(context: Context) : FrameLayout(context) {
	enum class ScaleType { FILL_START, FILL_CENTER, FILL_END, FIT_START, FIT_CENTER, FIT_END }

	var scaleType: ScaleType = ScaleType.FILL_CENTER

	val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}

	val viewPort: ViewPort?
		get() = if (width > 0 && height > 0) ViewPort(width, height) else null

	val meteringPointFactory: MeteringPointFactory = MeteringPointFactory({ width }, { height })
}
