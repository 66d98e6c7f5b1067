/*
 * Runs a barcode scanning screen: the top 45% shows a CameraX preview with overlay buttons, and
 * the bottom 55% holds a native panel. Camera frames go to ImageAnalysis on one worker thread,
 * then to ML Kit, then to handleBarcodes. From there a result either nudges smart zoom or reaches
 * onHit, which reports through ScanEventBus. onHit then closes the page in single mode, or locks
 * or pauses analysis in continuous mode. A main-thread poller reads version counters on
 * ScanCommandBus every 120 ms to render the panel, resume, close, toast or beep. Volatile flags
 * gate both threads, and an album path joins the same hit flow.
 */
package uts.sdk.modules.uporderScan

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.hardware.camera2.CaptureRequest
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Size
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicReference

/**
 * Request codes that onRequestPermissionsResult and onActivityResult compare against to recognise
 * their own replies; the two must differ from each other.
 */
private const val CAMERA_PERMISSION = 53022
private const val ALBUM_PICK = 53023
/**
 * Age limit for cleanupOldSnapshots: 1L * 24 * 3600 * 1000L gives a cutoff 86,400,000 ms before
 * now, computed in Long.
 */
private const val SNAPSHOT_MAX_DAYS = 1L

// 三档分析分辨率：由 [ScanActivity.pickAnalysisResolution] 基于总内存 + ActivityManager.isLowRamDevice 决策。
private val RESOLUTION_HIGH: Size = Size(1280, 720)
private val RESOLUTION_MID: Size = Size(960, 720)
private val RESOLUTION_LOW: Size = Size(640, 480)

/**
 * 原生扫码页。
 *
 * **生命周期与事件：**
 * 扫到码或关闭后 `setResult` + `finish()`，结果与关闭原因经 `ScanEventBus` 回报。
 *
 * **技术点对应的代码段：**
 *   1. 背压节流 —— `ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST` +
 *      `inflightFrame` 单帧闸门（帧在 ML Kit listener 内才关闭）。
 *   2. 选码 —— `handleBarcodes` 按旋转角换算正向画面宽高；`pickBest` 优先扫描带内的码、退化选最大框。
 *   3. 零拷贝 —— 全程 `InputImage.fromMediaImage` + 单线程工作池，不做 RGBA bitmap 解码。
 */
class ScanActivity : ComponentActivity() {
  // ---------- 会话 / 模式 ----------
  private var scanSession = ""
  // False means single mode, where the first hit closes the page; true keeps the camera running
  // and reports every hit.
  private var continuous = false
  /** 连续模式下每次识别命中后暂停，等待恢复指令。 */
  private var pauseAfterMark = false
  // Written on the main thread by onHit, onFinishPressed and resumeScanning and read by the analyzer
  // on the worker thread; while true, every frame is closed unread.
  @Volatile private var paused = false

  // ---------- 识别参数 ----------
  private var hintText = ""
  private var emptyHintText = ""
  private var finishText = ""
  // When false, handleBarcodes passes an empty photo path to onHit instead of writing a JPEG.
  private var captureSnapshot = true
  private var vibrateOn = true
  // Checked first in maybeSmartZoom; pinch zoom and tap focus work regardless of it.
  private var smartZoomOn = true
  // Parsed by SymbologyUtil.parseFormatList in buildScanner, which indexes the first element of
  // the parsed list.
  private var formatsCsv = ""
  /** 分析分辨率，按设备内存三档选取。 */
  private var analysisResolution: Size = RESOLUTION_HIGH

  // ---------- CameraX 相机控制 ----------
  private val workerPool = Executors.newSingleThreadExecutor()
  // Separate thread for the snapshot cleanup started in onCreate, so file deletion does not wait
  // behind frame analysis.
  private val cleanupExecutor = Executors.newSingleThreadExecutor()
  // Wrapper that drops tasks submitted after onDestroy has shut workerPool down, instead of
  // letting RejectedExecutionException reach CameraX or ML Kit.
  private val workerExecutor =
      Executor { runnable ->
        try {
          workerPool.execute(runnable)
        } catch (e: RejectedExecutionException) {
          // Activity 销毁时可能有在途帧回调，忽略即可
        }
      }
  // These stay null until bindCameraPipeline succeeds; onDestroy uses them to unbind, clear the
  // analyzer and turn off the torch.
  private var providerRef: ProcessCameraProvider? = null
  private var deviceCam: androidx.camera.core.Camera? = null
  private var analysisRef: ImageAnalysis? = null

  // Created in buildLayout, which onCreate runs before guardCameraAccess binds the camera to this
  // view.
  private lateinit var livePreview: PreviewView
  private lateinit var hintView: TextView

  /** 单帧闸门：背压保持最新，但单次最多 1 帧在处理中。帧必须在 listener 内关闭，否则流停滞。 */
  private val inflightFrame = AtomicReference<ImageProxy?>(null)

  // destroyed is set first thing in onDestroy. closing is set once, by finishAsCancel or a
  // single-mode hit, after which later hits and close requests return early. captureDone stops
  // analysis after a hit or Finish, and resumeScanning or onHit's 600 ms timer clears it; after
  // Finish, paused keeps analysis stopped until resumeScanning.
  @Volatile private var destroyed = false
  @Volatile private var closing = false
  @Volatile private var captureDone = false

  // ---------- 智能变焦 ----------
  private var zoomCeiling = 1f
  private var zoomNow = 1f
  private var zoomAim = 1f
  private var pinchActive = false
  private var zoomAttempts = 0
  private var pinchDetector: ScaleGestureDetector? = null

  // ---------- UI 容器（用于按 45/55 比例分配） ----------
  private lateinit var rootLayout: LinearLayout
  private lateinit var previewBox: FrameLayout
  // Nullable, so the safe call in onDestroy does nothing if buildLayout never created it.
  private var beam: ScanBeamView? = null

  // ---------- 命令轮询（每 120ms 检查 ScanCommandBus 版本号） ----------
  private val cmdHandler = Handler(Looper.getMainLooper())
  // Last seen version of each ScanCommandBus channel. A command runs when the bus version differs,
  // so several bumps between two polls run the command only once.
  private var cmdPanelVersion = 0
  private var cmdResumeVersion = 0
  private var cmdCloseVersion = 0
  private var cmdToastVersion = 0
  private var cmdFeedbackVersion = 0
  // Reposts itself every 120 ms on the main looper until destroyed; onDestroy also removes any
  // pending post from cmdHandler.
  private val commandPoller =
      object : Runnable {
        override fun run() {
          if (destroyed) return
          pollCommands()
          cmdHandler.postDelayed(this, 120)
        }
      }

  /** 识别提示音（连续计数 +1 / -1 反馈） */
  private var toneGenerator: ToneGenerator? = null

  // ---------- 手电筒 ----------
  private var flashBtn: ImageButton? = null
  // flashAvailable needs both a flash unit on the bound camera and the system flash feature;
  // torchOn changes only after enableTorch's future completes.
  private var torchOn = false
  private var flashAvailable = false

  // ---------- 生命周期 ----------

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    LogisticsVoicePlayer.warmUp(applicationContext)
    // Every option comes from an intent extra with a default. Strings default to empty; capture,
    // vibrate and smart zoom default to true; continuous and pause-after-mark default to false.
    scanSession = intent.getStringExtra(EXTRA_SESSION) ?: ""
    continuous = intent.getBooleanExtra(EXTRA_CONTINUOUS, false)
    pauseAfterMark = intent.getBooleanExtra(EXTRA_PAUSE, false)
    hintText = intent.getStringExtra(EXTRA_HINT) ?: ""
    emptyHintText = intent.getStringExtra(EXTRA_EMPTY_HINT) ?: ""
    finishText = intent.getStringExtra(EXTRA_FINISH_TEXT) ?: ""
    captureSnapshot = intent.getBooleanExtra(EXTRA_CAPTURE, true)
    vibrateOn = intent.getBooleanExtra(EXTRA_VIBRATE, true)
    smartZoomOn = intent.getBooleanExtra(EXTRA_SMART_ZOOM, true)
    formatsCsv = intent.getStringExtra(EXTRA_FORMATS) ?: ""
    // 分析分辨率：内存档位探测 + intent 强制覆盖，需在绑定相机之前确定。
    analysisResolution = pickAnalysisResolution()
    // Any exception while building the scanner, the layout, the polling or the permission check
    // reports failure code 9021001 and closes the page with reason error.
    try {
      // Must exist before the camera binds, because the analyzer closes every frame while
      // barcodeScanner is null.
      barcodeScanner = buildScanner()
      cleanupExecutor.execute { cleanupOldSnapshots() }
      buildLayout()
      // Needs the panel created by buildLayout, because startCommandPolling renders existing panel
      // JSON straight away.
      startCommandPolling()
      // Runs last, once livePreview exists to receive the preview surface.
      guardCameraAccess()
    } catch (e: Exception) {
      ScanEventBus.pushFail(scanSession, 9021001)
      finishAsCancel("error")
    }
  }

  /** 根据内存 / isLowRamDevice 档位决策"分析分辨率"。intent `upscan_resolution` 合法时强制覆盖并记日志。 */
  private fun pickAnalysisResolution(): Size {
    // 显式覆盖通道
    val override = parseResolutionOverride(intent.getStringExtra(EXTRA_RESOLUTION))
    if (override != null) {
      android.util.Log.i(
          "UpOrderScan",
          "分析分辨率 = ${override.width}x${override.height}（intent 指定）",
      )
      return override
    }
    // If ActivityManager is unavailable, MemoryInfo keeps totalMem at 0, which selects the MID
    // tier below.
    val am = getSystemService(ACTIVITY_SERVICE) as? ActivityManager
    val mi = ActivityManager.MemoryInfo()
    am?.getMemoryInfo(mi)
    // totalMem is in bytes; for example, 3,221,225,472 / 1024^3 = 3.0 GB.
    val totalGb = if (mi.totalMem > 0) mi.totalMem / (1024.0 * 1024.0 * 1024.0) else 0.0
    val lowRam = am?.isLowRamDevice == true
    // Branches are checked in order. lowRam gives 640x480; 2.0 GB gives 640x480; exactly 2.5 GB is
    // still LOW; 3.0 GB gives 960x720; 6 GB gives 1280x720; unknown memory (0) gives 960x720.
    val res =
        when {
          lowRam -> RESOLUTION_LOW
          totalGb > 0.0 && totalGb <= 2.5 -> RESOLUTION_LOW
          totalGb > 0.0 && totalGb <= 3.5 -> RESOLUTION_MID
          totalGb <= 0.0 -> RESOLUTION_MID
          else -> RESOLUTION_HIGH
        }
    // Locale.US keeps %.1f using a decimal point whatever the device locale is.
    val line =
        String.format(
            java.util.Locale.US,
            "分析分辨率 = %dx%d（totalMem=%.1fGB, lowRam=%s）",
            res.width,
            res.height,
            totalGb,
            lowRam,
        )
    android.util.Log.i("UpOrderScan", line)
    return res
  }

  /** 解析 `"WxH"` 覆盖串；非法或越界返回 null（降级走内存档位）。 */
  private fun parseResolutionOverride(raw: String?): Size? {
    // A null extra returns null. The string is trimmed and lowercased, so " 1280X720 " parses the
    // same as "1280x720".
    val r = raw?.trim()?.lowercase(java.util.Locale.US) ?: return null
    // "1280x720" splits into ["1280","720"]; inputs like "1280" or "1x2x3" have the wrong number
    // of parts and return null.
    val parts = r.split("x")
    if (parts.size != 2) return null
    val w = parts[0].toIntOrNull() ?: return null
    val h = parts[1].toIntOrNull() ?: return null
    // Width must be 320..4096 and height 240..4096; for example, "300x240" or "5000x720" is
    // rejected and the memory tier is used instead.
    if (w < 320 || h < 240 || w > 4096 || h > 4096) return null
    return Size(w, h)
  }

  // Creates every view that the later steps use: the tool buttons (added from inside here),
  // startCommandPolling and camera binding all depend on it running first.
  private fun buildLayout() {
    // ========== 1. 根布局：黑色背景，垂直两段 ==========
    rootLayout =
        LinearLayout(this).apply {
          orientation = LinearLayout.VERTICAL
          setBackgroundColor(Color.BLACK)
        }

    // ========== 2. 上半屏：相机预览容器 ==========
    previewBox = FrameLayout(this)

    // 2.1 CameraX 预览视图
    livePreview =
        PreviewView(this).apply { scaleType = PreviewView.ScaleType.FILL_CENTER }
    previewBox.addView(
        livePreview,
        FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
    )

    // 2.2 扫描光条
    beam = ScanBeamView(this)
    previewBox.addView(
        beam,
        FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
    )

    // 2.3 底部提示语
    hintView =
        TextView(this).apply {
          // A blank or missing hint extra falls back to the built-in prompt.
          text = hintText.ifBlank { "对准物流单条码 · MLKit" }
          setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
          setTextColor(Color.WHITE)
          gravity = Gravity.CENTER
          setShadowLayer(6f, 0f, 1f, Color.parseColor("#99000000"))
          val padH = dip(16)
          val padB = dip(14)
          setPadding(padH, 0, padH, padB)
        }
    previewBox.addView(
        hintView,
        FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM),
    )

    // Added after the hint, so the buttons draw above it in previewBox.
    addToolButtons()

    // ========== 3. 下半屏：原生面板 ==========
    panel =
        ScanPanelView(
            this,
            {
              if (continuous) onFinishPressed() else finishAsCancel("back")
            },
            { resumeScanning(true) },
        )
    if (emptyHintText.isNotBlank()) panel.setEmptyHint(emptyHintText)
    if (finishText.isNotBlank()) panel.setFinishText(finishText)
    if (!continuous) panel.applySingleMode()
    // Zero heights with weights 0.45 and 0.55 split the vertical space between the preview and the
    // panel.
    rootLayout.addView(previewBox, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.45f))
    rootLayout.addView(panel, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.55f))

    setContentView(rootLayout)
  }

  /** 预览区工具按钮：左上关闭，右上手电筒与相册。 */
  private lateinit var albumBtn: ImageButton
  // All three buttons are 42dp circles, 30dp from the top; the album button shares the torch
  // button's right edge and sits below it.
  private fun addToolButtons() {
    val btnSize = dip(42)
    val margin = dip(14)
    val top = dip(30)

    // 关闭
    val closeBtn =
        ImageButton(this).apply {
          val bg = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.parseColor("#66000000"))
          }
          layoutParams = FrameLayout.LayoutParams(btnSize, btnSize).apply { gravity = Gravity.TOP or Gravity.START; setMargins(margin, top, margin, margin) }
          background = bg.constantState?.newDrawable()?.mutate()
          scaleType = ImageView.ScaleType.CENTER_INSIDE
          setPadding(dip(11), dip(11), dip(11), dip(11))
          contentDescription = "关闭"
          setImageDrawable(makeCloseIcon())
          setOnClickListener { finishAsCancel("back") }
        }
    previewBox.addView(closeBtn)

    // 手电筒：相机绑定前置灰，绑定后按闪光灯可用性刷新。
    flashBtn =
        ImageButton(this).apply {
          val bg = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.parseColor("#66000000"))
          }
          layoutParams = FrameLayout.LayoutParams(btnSize, btnSize).apply { gravity = Gravity.TOP or Gravity.END; setMargins(margin, top, margin, margin) }
          background = bg
          scaleType = ImageView.ScaleType.CENTER_INSIDE
          setPadding(dip(10), dip(10), dip(10), dip(10))
          // Starts disabled and dimmed; refreshFlashBtn, called at the end of this method and
          // again after binding, sets the enabled state from flashAvailable.
          isEnabled = false
          alpha = 0.45f
          setOnClickListener { flipTorch() }
        }
    previewBox.addView(flashBtn)

    // 相册：从本地相册选取图片识别条码
    albumBtn =
        ImageButton(this).apply {
          val bg = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.parseColor("#66000000"))
          }
          // Top margin is 30dp + 42dp + 10dp = 82dp, which stacks the album button under the torch
          // button.
          layoutParams = FrameLayout.LayoutParams(btnSize, btnSize).apply { gravity = Gravity.TOP or Gravity.END; setMargins(margin, top + btnSize + dip(10), margin, margin) }
          background = bg
          scaleType = ImageView.ScaleType.CENTER_INSIDE
          setPadding(dip(10), dip(10), dip(10), dip(10))
          contentDescription = "相册"
          setImageDrawable(makeAlbumIcon())
          setOnClickListener { openAlbumPicker() }
        }
    previewBox.addView(albumBtn)

    refreshFlashBtn()
  }

  // Stores the current versions so that commands issued before this page opened are not replayed,
  // but renders any existing panel JSON once so the panel starts current.
  private fun startCommandPolling() {
    cmdPanelVersion = ScanCommandBus.panelVersion
    cmdResumeVersion = ScanCommandBus.resumeVersion
    cmdCloseVersion = ScanCommandBus.closeVersion
    cmdToastVersion = ScanCommandBus.toastVersion
    cmdFeedbackVersion = ScanCommandBus.feedbackVersion
    if (ScanCommandBus.panelJson.isNotBlank()) panel.render(ScanCommandBus.panelJson)
    cmdHandler.post(commandPoller)
  }

  // Channels are independent; if several changed since the last tick, all of them run within this
  // tick in the order shown.
  private fun pollCommands() {
    if (ScanCommandBus.panelVersion != cmdPanelVersion) {
      cmdPanelVersion = ScanCommandBus.panelVersion
      panel.render(ScanCommandBus.panelJson)
    }
    if (ScanCommandBus.resumeVersion != cmdResumeVersion) {
      cmdResumeVersion = ScanCommandBus.resumeVersion
      resumeScanning(false)
    }
    if (ScanCommandBus.closeVersion != cmdCloseVersion) {
      cmdCloseVersion = ScanCommandBus.closeVersion
      finishAsCancel("js")
    }
    if (ScanCommandBus.toastVersion != cmdToastVersion) {
      cmdToastVersion = ScanCommandBus.toastVersion
      val msg = ScanCommandBus.toastMessage
      // A blank toast message is skipped, but its version is still consumed.
      if (msg.isNotBlank()) Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
    if (ScanCommandBus.feedbackVersion != cmdFeedbackVersion) {
      cmdFeedbackVersion = ScanCommandBus.feedbackVersion
      playCountFeedback(ScanCommandBus.feedbackOk)
    }
  }

  /** 计数反馈音：ok 播放确认音，否则播放否定音。 */
  private fun playCountFeedback(ok: Boolean) {
    try {
      // Builds one generator at volume 100 on the music stream and reuses it; each call plays a
      // 220 ms ACK or NACK tone, and any failure is ignored.
      val tg = toneGenerator ?: ToneGenerator(AudioManager.STREAM_MUSIC, 100).also { toneGenerator = it }
      tg.startTone(
          if (ok) ToneGenerator.TONE_PROP_ACK else ToneGenerator.TONE_PROP_NACK,
          220,
      )
    } catch (_: Exception) {
    }
  }

  /** 连续模式：用户点"完成"，通知 JS 结束会话。 */
  private fun onFinishPressed() {
    // Setting captureDone and paused stops analysis without closing the page; paused outlasts a
    // pending 600 ms timer from onHit. The page stays open until a close command or a back action
    // arrives.
    if (closing) return
    captureDone = true
    paused = true
    ScanEventBus.pushFinish(scanSession)
  }

  /** 下半屏原生面板。 */
  private lateinit var panel: ScanPanelView

  private var barcodeScanner: BarcodeScanner? = null

  private fun buildScanner(): BarcodeScanner {
    // setBarcodeFormats takes a first format plus varargs, so the list is split into element 0 and
    // the rest; a single format skips the empty copy.
    val formats = SymbologyUtil.parseFormatList(formatsCsv)
    val builder = BarcodeScannerOptions.Builder()
    if (formats.size == 1) builder.setBarcodeFormats(formats[0])
    else builder.setBarcodeFormats(formats[0], *formats.copyOfRange(1, formats.size))
    // Also returns barcodes that were detected but not decoded. handleBarcodes drops those with
    // isDecodedText and uses them to drive smart zoom.
    builder.enableAllPotentialBarcodes()
    return BarcodeScanning.getClient(builder.build())
  }

  // Binds the camera at once if permission is already granted; otherwise the answer arrives in
  // onRequestPermissionsResult.
  private fun guardCameraAccess() {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED) {
      bindCameraPipeline(livePreview)
    } else {
      ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION)
    }
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (requestCode != CAMERA_PERMISSION) return
    // An empty grantResults counts as a denial: the page reports failure code 9021002 and closes
    // with reason error.
    if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      bindCameraPipeline(livePreview)
    } else {
      ScanEventBus.pushFail(scanSession, 9021002)
      finishAsCancel("error")
    }
  }

  private fun bindCameraPipeline(previewView: PreviewView) {
    // 防止 onDestroy 后异步回调复活相机
    if (destroyed || isFinishing) return
    // The provider future completes asynchronously. Its listener runs on the main executor and
    // checks destroyed again, because the activity may have finished in the meantime.
    val providerFuture = ProcessCameraProvider.getInstance(this)
    providerFuture.addListener({
      if (destroyed || isFinishing) return@addListener
      try {
        val provider = providerFuture.get()
        providerRef = provider

        // Continuous-picture autofocus is requested through Camera2 interop on both the preview
        // and the analysis use case.
        val previewUseCase =
            Preview.Builder()
                .apply {
                  Camera2Interop.Extender(this)
                      .setCaptureRequestOption(
                          CaptureRequest.CONTROL_AF_MODE,
                          CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
                      )
                }
                .build()
                .also { it.setSurfaceProvider(previewView.surfaceProvider) }

        val analysisUseCase =
            ImageAnalysis.Builder()
                .apply {
                  // KEEP_ONLY_LATEST keeps only the newest frame while the current one is still
                  // open. Together with closing each frame in the ML Kit listener, this means at
                  // most one frame is processed at a time.
                  setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                  setTargetResolution(analysisResolution)
                  Camera2Interop.Extender(this)
                      .setCaptureRequestOption(
                          CaptureRequest.CONTROL_AF_MODE,
                          CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
                      )
                }
                .build()
                .also { it.setAnalyzer(workerExecutor, createAnalyzer()) }
        analysisRef = analysisUseCase

        // Clears this provider's bindings first, so binding always starts from an empty set of use
        // cases.
        provider.unbindAll()
        val group =
            UseCaseGroup.Builder()
                .addUseCase(previewUseCase)
                .addUseCase(analysisUseCase)
                .apply { previewView.viewPort?.let { setViewPort(it) } }
                .build()
        // Bound to this activity's lifecycle, so CameraX also stops the camera when the activity
        // stops.
        deviceCam = provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, group)

        // Zoom restarts at 1x; a missing zoom state leaves the ceiling at 1, so every later clamp
        // returns 1.
        zoomCeiling = deviceCam?.cameraInfo?.zoomState?.value?.maxZoomRatio ?: 1f
        zoomNow = 1f
        zoomAim = 1f
        zoomAttempts = 0

        flashAvailable = deviceCam?.cameraInfo?.hasFlashUnit() == true &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
        torchOn = false
        refreshFlashBtn()

        // Set up only after the camera exists, because touch handling calls into deviceCam.
        setupPinchZoom()
      } catch (e: Exception) {
        // Any failure while binding closes the page with reason error, unless the page is already
        // going away.
        if (!destroyed && !isFinishing) finishAsCancel("error")
      }
    }, ContextCompat.getMainExecutor(this))
  }

  /** 双指缩放结束后延迟清除 pinchActive 的任务。 */
  private var pinchEndRunnable: Runnable? = null

  // pinchActive blocks smart zoom while the user is pinching and for 250 ms after the gesture
  // ends.
  private fun setupPinchZoom() {
    val detector =
        ScaleGestureDetector(
            this,
            object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
              override fun onScaleBegin(d: ScaleGestureDetector): Boolean {
                pinchActive = true
                return true
              }

              override fun onScale(d: ScaleGestureDetector): Boolean {
                // Each scale event changes zoom by at most +25% or -20%; for example, zoomNow 2.0
                // with scaleFactor 1.6 gives step 1.25 and 2.5, then clamped to [1, zoomCeiling].
                val step = d.scaleFactor.coerceIn(0.80f, 1.25f)
                val next = (zoomNow * step).coerceIn(1f, zoomCeiling)
                zoomAim = next
                zoomNow = next
                deviceCam?.cameraControl?.setZoomRatio(next)
                return true
              }

              override fun onScaleEnd(d: ScaleGestureDetector) {
                // Cancels a pending clear from an earlier pinch, so a new gesture starting within
                // 250 ms is not marked inactive midway.
                pinchEndRunnable?.let { uiHandler.removeCallbacks(it) }
                val r = Runnable { pinchActive = false }
                pinchEndRunnable = r
                uiHandler.postDelayed(r, 250L)
              }
            },
        )
    pinchDetector = detector
    // Consumes every touch on the preview; each ACTION_DOWN also starts a tap focus, even when it
    // begins a pinch.
    livePreview.setOnTouchListener { _, e ->
      if (pinchDetector != null && deviceCam != null) {
        // 按下时以 PreviewView 自带坐标系计算对焦点
        if (e.actionMasked == MotionEvent.ACTION_DOWN) {
          focusAt(e.x, e.y)
        }
        pinchDetector?.onTouchEvent(e)
      }
      true
    }
  }

  // meteringPointFactory maps view coordinates to the camera, so raw touch x and y can be passed
  // directly; failures are ignored.
  private fun focusAt(x: Float, y: Float) {
    val cam = deviceCam ?: return
    try {
      val factory = livePreview.meteringPointFactory
      val point = factory.createPoint(x, y)
      val action = FocusMeteringAction.Builder(point).build()
      cam.cameraControl.startFocusAndMetering(action)
    } catch (_: Exception) {
    }
  }

  private fun createAnalyzer(): ImageAnalysis.Analyzer =
      object : ImageAnalysis.Analyzer {
        // Returns the same size the builder requested through setTargetResolution.
        override fun getDefaultTargetResolution(): Size = analysisResolution

        override fun analyze(imageProxy: ImageProxy) {
          // 前置短路：连续/命中门禁 + 媒体图空检。strategy KEEP_ONLY_LATEST 保证这里即使
          // 跳帧，丢掉的也是最老那帧。
          if (destroyed || paused || captureDone) {
            imageProxy.close()
            return
          }
          // A frame with no media image, or one arriving after onDestroy cleared the scanner, is
          // closed immediately.
          val media = imageProxy.image
          val scanner = barcodeScanner
          if (media == null || scanner == null) {
            imageProxy.close()
            return
          }
          val rotation = imageProxy.imageInfo.rotationDegrees
          // Recorded before processing starts, so onDestroy can close a frame that ML Kit still
          // holds.
          inflightFrame.set(imageProxy)
          try {
            // 零拷贝：InputImage 直接读 ImageProxy planes，无需解码成 RGBA。
            val input = InputImage.fromMediaImage(media, rotation)
            scanner
                .process(input)
                .addOnCompleteListener(workerExecutor) { task ->
                  try {
                    // The flags are checked again because they can change while ML Kit runs, for
                    // example when a pause or close lands in between.
                    if (!task.isSuccessful || destroyed || paused || captureDone) return@addOnCompleteListener
                    val barcodes = task.result ?: return@addOnCompleteListener
                    handleBarcodes(
                        barcodes,
                        media,
                        imageProxy.width,
                        imageProxy.height,
                        imageProxy.cropRect,
                        rotation,
                    )
                  } catch (e: Exception) {
                    android.util.Log.w("UpOrderScan", "识别结果处理异常", e)
                  } finally {
                    // finally closes the frame on every path, including the early returns, so that
                    // KEEP_ONLY_LATEST can deliver the next frame.
                    closeFrame(imageProxy)
                  }
                }
          } catch (e: Exception) {
            // process threw before a listener was attached, so the frame is closed here.
            closeFrame(imageProxy)
          }
        }
      }

  // compareAndSet makes sure each proxy is closed only once, either here or in onDestroy's
  // getAndSet, whichever clears inflightFrame first.
  private fun closeFrame(proxy: ImageProxy) {
    if (inflightFrame.compareAndSet(proxy, null)) {
      try {
        proxy.close()
      } catch (_: Exception) {
      }
    }
  }

  // Runs on the worker thread inside the ML Kit listener, before the frame is closed, so
  // mediaImage is still readable for the snapshot.
  private fun handleBarcodes(
      barcodes: List<Barcode>,
      mediaImage: android.media.Image,
      width: Int,
      height: Int,
      cropRect: android.graphics.Rect,
      rotation: Int,
  ) {
    // Undecoded candidates stay in barcodes for maybeSmartZoom but are left out here.
    val decoded = barcodes.filter { SymbologyUtil.isDecodedText(it) }

    // 委托子方法处理"无结果"分支（变焦推进）
    if (decoded.isEmpty()) {
      maybeSmartZoom(barcodes, width, height, rotation)
      return
    }

    // 子方法选主力条码；无结果直接返回
    val primary = pickBest(decoded, if (rotation == 90 || rotation == 270) height else width,
        if (rotation == 90 || rotation == 270) width else height) ?: return
    val content = primary.rawValue ?: return

    // 连续节流：同一内容 1200ms 内不重复上报
    if (continuous && !pauseAfterMark) {
      val now = System.currentTimeMillis()
      if (content == lastContent && now - lastEmitAt < 1200) return
      lastContent = content
      lastEmitAt = now
    }

    // The snapshot is written on the worker thread before posting, so the path is ready when onHit
    // reports it.
    val photo = if (captureSnapshot) saveSnapshot(mediaImage, width, height, cropRect, rotation, content) else ""

    // onHit runs through the main handler; the check drops hits that arrive after onDestroy or
    // after closing has started.
    uiHandler.post {
      if (destroyed || closing) return@post
      onHit(content, SymbologyUtil.nameOf(primary.format), photo, false)
    }
  }

  /**
   * 选主力码：优先取中心落在扫描带内（横向 10%~90%、纵向 40%~60%）的码，
   *   其中取面积最大者；扫描带内无码时取全部码中面积最大者。
   */
  private fun pickBest(decoded: List<Barcode>, uprightW: Int, uprightH: Int): Barcode? {
    if (decoded.isEmpty()) return null
    val reticle =
        decoded.filter { bc ->
          val box = bc.boundingBox ?: return@filter false
          // For example, a box centred at (360, 640) in a 720x1280 upright frame gives (0.5, 0.5),
          // which is inside the band.
          val cx = box.centerX().toFloat() / uprightW
          val cy = box.centerY().toFloat() / uprightH
          cx in 0.10f..0.90f && cy in 0.40f..0.60f
        }
    val pool = reticle.ifEmpty { decoded }
    return pool.maxByOrNull { bc ->
      val box = bc.boundingBox
      // Area is computed as a Long so that large boxes cannot overflow Int; codes without a box
      // score 0, and on a tie maxByOrNull keeps the first.
      if (box == null) 0L else box.width().toLong() * box.height()
    }
  }

  /** 智能变焦：有候选码但未解出、且码在画面中占比过小时，逐步推近 zoom（最多 6 次）。 */
  private fun maybeSmartZoom(barcodes: List<Barcode>, width: Int, height: Int, rotation: Int) {
    // Skipped when disabled, during a pinch or within 250 ms after it, or once 6 steps have run
    // since the last binding or resume.
    if (!smartZoomOn || pinchActive || zoomAttempts >= 6) return
    // 取首个带边框的码的占比决定是否需要变焦
    val box = barcodes.firstOrNull { it.boundingBox != null }?.boundingBox ?: return
    val uprightW = if (rotation == 90 || rotation == 270) height else width
    val uprightH = if (rotation == 90 || rotation == 270) width else height
    // ratio is the larger of the box's width share and height share; for example, a 144x72 box in
    // a 720x1280 frame gives max(0.2, 0.056) = 0.2.
    val ratio = maxOf(box.width().toFloat() / uprightW, box.height().toFloat() / uprightH)
    // A code that already fills 30% or more of the frame, or a degenerate zero-size box, leaves
    // the zoom unchanged.
    if (ratio <= 0f || ratio >= 0.30f) return
    zoomAttempts++
    // 目标 zoom = 目标占比 45% / 当前占比，再与当前 zoom 按 6:4 平滑
    val desired = 0.45f
    // With ratio 0.2, factor is 2.25; with zoomNow 1.0 and a ceiling of 8, mixed = 1.0 * 0.6 +
    // 2.25 * 0.4 = 1.5.
    val factor = desired / ratio
    val target = factor.coerceIn(1.0f, zoomCeiling)
    val mixed = (zoomNow * 0.6f + target * 0.4f).coerceIn(1.0f, zoomCeiling)
    // Posted to the main thread, because easeZoomToward changes zoom state and schedules its next
    // steps on uiHandler.
    uiHandler.post { easeZoomToward(mixed) }
  }

  // ---------- 抓拍与命中处理 ----------

  /** 抓拍到文件：按 `yyyy-MM-dd` 分目录，文件名 `HHmmss_{code}`，返回保存路径（失败时返回空串）。 */
  private fun saveSnapshot(
      image: android.media.Image,
      width: Int,
      height: Int,
      crop: android.graphics.Rect,
      rotation: Int,
      code: String,
  ): String {
    // For example, a hit at 14:05:09 on code AB-12/3 is written to
    // scan-cache/<yyyy-MM-dd>/140509_AB-123.
    return try {
      val now = java.util.Date()
      val yyMmDd = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(now)
      val fileName = java.text.SimpleDateFormat("HHmmss", java.util.Locale.US).format(now) + "_" + sanitizeCode(code)
      val dir = java.io.File(snapshotRoot(), yyMmDd)
      // A null or empty result from YuvFrames.saveJpeg is logged and becomes an empty path, just
      // like a thrown exception.
      YuvFrames.saveJpeg(image, width, height, crop, rotation, dir, fileName).also {
        if (it.isNullOrEmpty()) {
          android.util.Log.w("UpOrderScan", "快照落盘失败 code=${code} size=${width}x${height} rotation=${rotation} crop=${crop}")
        }
      } ?: ""
    } catch (e: Exception) {
      android.util.Log.w("UpOrderScan", "快照落盘异常 code=${code}", e)
      ""
    }
  }

  private fun snapshotRoot(): java.io.File {
    // Uses app-specific external storage when it is available, otherwise the internal files
    // directory.
    val base = getExternalFilesDir(null) ?: filesDir
    return java.io.File(base, "scan-cache")
  }

  private fun sanitizeCode(code: String): String {
    // Keeps letters, digits, underscore and hyphen, then cuts to 40 characters; a code with none
    // of these characters becomes snapshot.
    val cleaned = code.replace(Regex("[^0-9A-Za-z_-]"), "")
    return if (cleaned.isEmpty()) "snapshot" else cleaned.take(40)
  }

  /** 清理超过 24 小时的快照文件，并删除已空的按日目录。 */
  private fun cleanupOldSnapshots() {
    try {
      val root = snapshotRoot()
      if (!root.exists()) return
      val cutoff = System.currentTimeMillis() - SNAPSHOT_MAX_DAYS * 24 * 3600 * 1000L
      // Expects one level of date folders. A plain file at the root has null listFiles and is not
      // a directory, so it is left untouched.
      root.listFiles()?.forEach { dateDir ->
        dateDir.listFiles()?.forEach { file ->
          if (file.isFile && file.lastModified() < cutoff) file.delete()
        }
        // Removes any date folder left empty after deletion, including today's folder if it holds
        // no files.
        if (dateDir.isDirectory && dateDir.listFiles()?.isEmpty() == true) dateDir.delete()
      }
    } catch (_: Exception) {
    }
  }

  /** 扫不到时允许用户从相册选图识别。 */
  private fun openAlbumPicker() {
    // GET_CONTENT with CATEGORY_OPENABLE asks only for content that contentResolver can open as a
    // stream; a chooser wraps the request.
    val intent =
        Intent(Intent.ACTION_GET_CONTENT).apply {
          type = "image/*"
          addCategory(Intent.CATEGORY_OPENABLE)
        }
    try {
      @Suppress("DEPRECATION")
      startActivityForResult(Intent.createChooser(intent, "选择图片"), ALBUM_PICK)
    } catch (e: Exception) {
      Toast.makeText(this, "无法打开相册", Toast.LENGTH_SHORT).show()
    }
  }

  @Deprecated("Deprecated in Java")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Cancelled picks and replies to other request codes are ignored.
    if (requestCode != ALBUM_PICK || resultCode != RESULT_OK) return
    val uri = data?.data ?: return
    decodeAlbumUri(uri)
  }

  /** 从相册 Uri 读取 → ML Kit 识别 → 走与命中相同的回报链路。 */
  private fun decodeAlbumUri(uri: Uri) {
    if (destroyed) return
    try {
      // Shares the single worker thread with frame analysis, so decoding this picture queues
      // between live frames.
      workerExecutor.execute {
        val bmp = loadBitmapFromUri(uri)
        val scanner = barcodeScanner
        if (bmp == null || scanner == null) {
          uiHandler.post { toast("无法读取图片") }
          return@execute
        }
        // Rotation 0 passes the bitmap as decoded, and pickBest measures against the bitmap's own
        // width and height.
        val input = InputImage.fromBitmap(bmp, 0)
        scanner
            .process(input)
            .addOnSuccessListener(workerExecutor) { barcodes ->
              val decoded = barcodes.filter { SymbologyUtil.isDecodedText(it) }
              val primary = pickBest(decoded, bmp.width, bmp.height)
              val content = primary?.rawValue
              if (primary == null || content == null) {
                uiHandler.post { toast("未识别到有效条码") }
                recycleQuietly(bmp)
                return@addOnSuccessListener
              }
              val now = java.util.Date()
              val yyMmDd = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(now)
              val fileName = java.text.SimpleDateFormat("HHmmss", java.util.Locale.US).format(now) + "_" + sanitizeCode(content)
              // The chosen picture itself is saved as the photo through YuvFrames.saveBitmap,
              // using the same folder and name scheme as live snapshots.
              val photo = YuvFrames.saveBitmap(bmp, java.io.File(snapshotRoot(), yyMmDd), fileName) ?: ""
              uiHandler.post {
                if (destroyed || closing) return@post
                onHit(content, SymbologyUtil.nameOf(primary.format), photo, true)
              }
              recycleQuietly(bmp)
            }
            .addOnFailureListener(workerExecutor) {
              uiHandler.post { toast("识别失败") }
              recycleQuietly(bmp)
            }
      }
    } catch (_: Exception) {
    }
  }

  private fun toast(msg: String) {
    if (!destroyed && !isFinishing) Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
  }

  private fun recycleQuietly(bmp: Bitmap) {
    try {
      if (!bmp.isRecycled) bmp.recycle()
    } catch (_: Exception) {}
  }

  private fun loadBitmapFromUri(uri: Uri): Bitmap? {
    // The first pass reads only the dimensions; the stream is consumed by it, so a second stream
    // is opened for the real decode.
    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    try {
      contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
    } catch (_: Exception) {
      return null
    }
    // 简单降采样，避免 OOM
    var sample = 1
    val w = opts.outWidth
    val h = opts.outHeight
    // Doubles the sample size until both sides fit within 1920: 4000x3000 needs sample 4
    // (1000x750), since sample 2 still gives 2000x1500. Unreadable bounds leave the sample at 1.
    while (w / sample > 1920 || h / sample > 1920) sample *= 2
    val opts2 = BitmapFactory.Options().apply { inSampleSize = sample }
    return try {
      contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts2) }
    } catch (_: Exception) {
      null
    }
  }

  // Throttle state for handleBarcodes, read and written only on the worker thread.
  private var lastContent = ""
  private var lastEmitAt = 0L
  private var hitCount = 0

  // Runs on the main thread for both live and album hits.
  private fun onHit(content: String, format: String, photoPath: String, fromAlbum: Boolean) {
    if (closing) return
    vibrateIfNeeded()
    hitCount += 1
    ScanEventBus.pushHit(scanSession, content, format, photoPath, fromAlbum)
    if (continuous) {
      // In continuous mode, captureDone stops the analyzer. With pauseAfterMark it stays stopped
      // until resumeScanning; otherwise a 600 ms timer reopens it.
      captureDone = true
      if (pauseAfterMark) {
        // 命中后暂停，等待恢复扫码指令。
        paused = true
      } else {
        // 防止同一帧被背压重复回调：短暂锁定，然后恢复。
        uiHandler.postDelayed({ if (!destroyed && !closing) captureDone = false }, 600)
      }
      return
    }
    // 单次模式命中 -> 关闭页面
    closing = true
    captureDone = true
    ScanEventBus.pushClosed(scanSession, "hit")
    setResult(Activity.RESULT_CANCELED)
    finish()
  }

  /** 恢复扫码：由 JS 命令或面板按钮触发；按钮触发时通知 JS。 */
  private fun resumeScanning(fromButton: Boolean) {
    // Clears both gates and the zoom step counter; only the panel button path reports the resume
    // to JS.
    if (destroyed || closing) return
    paused = false
    captureDone = false
    zoomAttempts = 0
    if (fromButton) ScanEventBus.pushResume(scanSession)
  }

  // ---------- 关闭 / 按钮 / 手电筒 ----------

  /** 主线程 Handler：命中回调、变焦与手势延时任务。 */
  private val uiHandler = Handler(Looper.getMainLooper())

  // Only the first call reports through ScanEventBus.pushClosed and finishes; later back presses,
  // JS closes or errors return at the closing check.
  private fun finishAsCancel(reason: String) {
    if (closing) return
    closing = true
    ScanEventBus.pushClosed(scanSession, reason)
    setResult(Activity.RESULT_CANCELED)
    finish()
  }

  @Deprecated("Deprecated in Java")
  override fun onBackPressed() {
    finishAsCancel("back")
  }

  /** 手电筒开关：enableTorch 完成后同步状态与图标。 */
  private fun flipTorch() {
    // Does nothing before binding or on a device without flash.
    val cam = deviceCam ?: return
    if (!flashAvailable) return
    val on = !torchOn
    // The new state and icon are applied only when enableTorch's future completes, on the main
    // executor.
    cam.cameraControl.enableTorch(on).addListener(
        {
          torchOn = on
          refreshFlashBtn()
        },
        ContextCompat.getMainExecutor(this),
    )
  }

  private fun refreshFlashBtn() {
    val btn = flashBtn ?: return
    btn.isEnabled = flashAvailable
    btn.alpha = if (flashAvailable) 1f else 0.45f
    btn.setImageDrawable(makeTorchIcon(torchOn))
    btn.contentDescription = if (torchOn) "关闭手电筒" else "打开手电筒"
  }

  /** 渐进变焦：每 50ms 向目标逼近 30%。 */
  private var zoomEaseRunnable: Runnable? = null

  // Each step closes 30% of the remaining gap and snaps to the aim once within 0.02; for example,
  // from 1.0 toward 1.5 it goes 1.15, 1.255, 1.3285 and so on, every 50 ms.
  private fun easeZoomToward(aim: Float) {
    val cam = deviceCam ?: return
    val clampedAim = aim.coerceIn(1f, zoomCeiling)
    zoomAim = clampedAim
    // 收敛阈值 0.02
    zoomNow = zoomNow + (zoomAim - zoomNow) * 0.30f
    if (kotlin.math.abs(zoomNow - zoomAim) < 0.02f) zoomNow = zoomAim
    try {
      cam.cameraControl.setZoomRatio(zoomNow)
    } catch (_: Exception) {
    }
    if (zoomNow != zoomAim) {
      // Replaces any pending step, so repeated calls keep a single easing chain.
      zoomEaseRunnable?.let { uiHandler.removeCallbacks(it) }
      val r = Runnable { easeZoomToward(clampedAim) }
      zoomEaseRunnable = r
      uiHandler.postDelayed(r, 50L)
    }
  }

  // ---------- 震动反馈 ----------

  private fun vibrateIfNeeded() {
    if (!vibrateOn) return
    try {
      // API 31 and above use VibratorManager's default vibrator, API 26-30 use the Vibrator
      // service with a one-shot effect, and older versions use the deprecated millisecond call;
      // each pulse lasts 40 ms.
      if (Build.VERSION.SDK_INT >= 31) {
        val vm = getSystemService(VibratorManager::class.java)
        val v = vm?.defaultVibrator ?: return
        v.vibrate(VibrationEffect.createOneShot(40L, VibrationEffect.DEFAULT_AMPLITUDE))
      } else {
        @Suppress("DEPRECATION")
        val v = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        if (Build.VERSION.SDK_INT >= 26) {
          v?.vibrate(VibrationEffect.createOneShot(40L, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
          @Suppress("DEPRECATION")
          v?.vibrate(40L)
        }
      }
    } catch (_: Exception) {
    }
  }

  // destroyed is set first, so the analyzer, the ML Kit listeners, the poller and posted tasks all
  // see it before resources are released.
  override fun onDestroy() {
    destroyed = true
    // 识别反馈音
    try { toneGenerator?.release() } catch (_: Exception) {}
    toneGenerator = null
    // 清理变焦 + 命令轮询 handler，避免内存泄漏
    cmdHandler.removeCallbacksAndMessages(null)
    uiHandler.removeCallbacksAndMessages(null)
    zoomEaseRunnable = null
    pinchEndRunnable = null
    // 手电筒：若仍开着则关掉，避免退出后继续发光
    if (torchOn) {
      try { deviceCam?.cameraControl?.enableTorch(false) } catch (_: Exception) {}
      torchOn = false
    }
    // 停止扫描光条动画
    beam?.haltBeamLoop()
    // 防止 ML Kit 异步回调复活相机：清除 analyzer、关闭 in-flight 帧
    try { analysisRef?.clearAnalyzer() } catch (_: Exception) {}
    analysisRef = null
    // getAndSet hands the frame to exactly one closer, matching closeFrame's compareAndSet.
    inflightFrame.getAndSet(null)?.let { try { it.close() } catch (_: Exception) {} }
    // 关闭 ML Kit 客户端，释放其内部资源
    try { barcodeScanner?.close() } catch (_: Exception) {}
    barcodeScanner = null
    // 解绑全部用例，释放相机
    try { providerRef?.unbindAll() } catch (_: Exception) {}
    super.onDestroy()
    // Shut down after super; tasks already queued still run, and anything submitted afterwards is
    // swallowed by workerExecutor.
    workerPool.shutdown()
    cleanupExecutor.shutdown()
  }

  // ---------- UI helpers ----------

  private fun makeTorchIcon(on: Boolean): Drawable = object : android.graphics.drawable.Drawable() {
    override fun draw(canvas: android.graphics.Canvas) {
      val w = bounds.width().toFloat()
      val h = bounds.height().toFloat()
      val cx = w * 0.5f
      val cy = h * 0.5f
      val r = w * 0.42f
      val col = if (on) Color.parseColor("#FFD60A") else Color.WHITE
      val fill =
          android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            style = android.graphics.Paint.Style.FILL
            color = col
          }
      val stroke =
          android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            style = android.graphics.Paint.Style.STROKE
            strokeWidth = w * 0.09f
            strokeCap = android.graphics.Paint.Cap.ROUND
            color = col
          }
      // 灯体
      canvas.drawCircle(cx, cy - r * 0.12f, r * 0.62f, fill)
      // 灯杆
      canvas.drawLine(cx, cy + r * 0.5f, cx, cy + r * 1.0f, stroke)
      // 光晕
      if (on) {
        val glow =
            android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
              style = android.graphics.Paint.Style.STROKE
              strokeWidth = w * 0.05f
              color = col
              alpha = 140
            }
        canvas.drawCircle(cx, cy - r * 0.12f, r * 1.08f, glow)
      }
    }
    // Alpha and colour filters are ignored here; the button's view alpha does the dimming instead.
    override fun setAlpha(a: Int) {}
    override fun setColorFilter(cf: android.graphics.ColorFilter?) {}
    @Suppress("DEPRECATION")
    override fun getOpacity() = android.graphics.PixelFormat.TRANSLUCENT
  }

  private fun makeCloseIcon(): Drawable = object : android.graphics.drawable.Drawable() {
    override fun draw(canvas: android.graphics.Canvas) {
      val w = bounds.width().toFloat()
      val h = bounds.height().toFloat()
      val p = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        style = android.graphics.Paint.Style.STROKE
        strokeWidth = w * 0.11f
        strokeCap = android.graphics.Paint.Cap.ROUND
        color = Color.WHITE
      }
      // Inset of 32% on each side; on a 20px icon, one stroke of the X runs from (6.4, 6.4) to
      // (13.6, 13.6).
      val m = w * 0.32f
      canvas.drawLine(m, m, w - m, h - m, p)
      canvas.drawLine(w - m, m, m, h - m, p)
    }
    override fun setAlpha(a: Int) {}
    override fun setColorFilter(cf: android.graphics.ColorFilter?) {}
    @Suppress("DEPRECATION")
    override fun getOpacity() = android.graphics.PixelFormat.TRANSLUCENT
  }

  private fun makeAlbumIcon(): Drawable = object : android.graphics.drawable.Drawable() {
    override fun draw(canvas: android.graphics.Canvas) {
      val w = bounds.width().toFloat()
      val h = bounds.height().toFloat()
      val stroke = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        style = android.graphics.Paint.Style.STROKE
        strokeWidth = w * 0.09f
        strokeJoin = android.graphics.Paint.Join.ROUND
        strokeCap = android.graphics.Paint.Cap.ROUND
        color = Color.WHITE
      }
      val fill = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        style = android.graphics.Paint.Style.FILL
        color = Color.parseColor("#FF9500")
      }
      // 简单的相片卡片轮廓
      val left = w * 0.14f
      val top = h * 0.18f
      val right = w * 0.86f
      val bottom = h * 0.82f
      val radius = w * 0.10f
      val rect = android.graphics.RectF(left, top, right, bottom)
      canvas.drawRoundRect(rect, radius, radius, stroke)
      // 山形
      val path = android.graphics.Path().apply {
        // A five-point zigzag inside the card outline, all offsets given as fractions of the
        // bounds.
        moveTo(left + w * 0.08f, bottom - h * 0.18f)
        lineTo(left + w * 0.28f, top + h * 0.30f)
        lineTo(left + w * 0.44f, bottom - h * 0.36f)
        lineTo(left + w * 0.58f, top + h * 0.42f)
        lineTo(right - w * 0.10f, bottom - h * 0.22f)
      }
      canvas.drawPath(path, stroke)
      // 日出
      canvas.drawCircle(right - w * 0.26f, top + h * 0.22f, w * 0.10f, fill)
    }
    override fun setAlpha(a: Int) {}
    override fun setColorFilter(cf: android.graphics.ColorFilter?) {}
    @Suppress("DEPRECATION")
    override fun getOpacity() = android.graphics.PixelFormat.TRANSLUCENT
  }

  // Rounds to the nearest pixel: 42dp at density 2.75 gives 115.5 + 0.5 = 116px.
  private fun dip(dp: Int): Int = (dp * resources.displayMetrics.density + 0.5f).toInt()
}
