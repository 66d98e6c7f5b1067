/*
 * Stand-in for CameraX's use cases (the camera is a device; CameraX without one delivers no frame
 * here): only what ScanActivity calls. ImageAnalysis keeps its analyzer and executor and the target
 * resolution, which the picture camera in ProcessCameraProvider reads when it streams frames.
 */
package androidx.camera.core

import android.util.Size
import java.util.concurrent.Executor

abstract class UseCase

class CameraSelector private constructor() {
	companion object {
		@JvmField
		val DEFAULT_BACK_CAMERA = CameraSelector()
	}
}

class Preview private constructor() : UseCase() {
	interface SurfaceProvider

	@Volatile
	internal var surfaceProvider: SurfaceProvider? = null

	fun setSurfaceProvider(provider: SurfaceProvider?) {
		surfaceProvider = provider
	}

	class Builder {
		fun build(): Preview = Preview()
	}
}

class ImageAnalysis private constructor(internal val targetResolution: Size?) : UseCase() {
	interface Analyzer {
		fun analyze(image: ImageProxy)

		fun getDefaultTargetResolution(): Size? = null
	}

	@Volatile
	internal var target: Pair<Executor, Analyzer>? = null

	fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
		target = Pair(executor, analyzer)
	}

	fun clearAnalyzer() {
		target = null
	}

	class Builder {
		private var targetResolution: Size? = null

		// The picture camera sends each frame only after the previous one was closed, which is
		// what keeping only the latest frame amounts to with one frame in flight.
		fun setBackpressureStrategy(strategy: Int): Builder = this

		fun setTargetResolution(resolution: Size): Builder {
			targetResolution = resolution
			return this
		}

		fun build(): ImageAnalysis = ImageAnalysis(targetResolution)
	}

	companion object {
		const val STRATEGY_KEEP_ONLY_LATEST = 0
	}
}

class ViewPort internal constructor(internal val width: Int, internal val height: Int)

class UseCaseGroup private constructor(internal val useCases: List<UseCase>, internal val viewPort: ViewPort?) {
	class Builder {
		private val useCases = ArrayList<UseCase>()
		private var viewPort: ViewPort? = null

		fun addUseCase(useCase: UseCase): Builder {
			useCases.add(useCase)
			return this
		}

		fun setViewPort(viewPort: ViewPort): Builder {
			this.viewPort = viewPort
			return this
		}

		fun build(): UseCaseGroup = UseCaseGroup(useCases.toList(), viewPort)
	}
}
