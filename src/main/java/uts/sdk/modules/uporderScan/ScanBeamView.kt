/*
 * Draws a scanner viewfinder: a translucent dark mask over everything except a centred rectangle,
 * rounded corner brackets on that rectangle, and a glowing green band that sweeps down inside it.
 * onSizeChanged must set finderRect before any drawing is meaningful. Attaching to a window starts
 * an endless 1800 ms animator; its listener stores progress in beamProgress and invalidates, and
 * onDraw reads that value to place the band. Detaching, or calling haltBeamLoop, cancels the
 * animator.
 */
package uts.sdk.modules.uporderScan

import android.annotation.SuppressLint
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import kotlin.math.min

/**
 * 取景框 + 中心扫描光带。
 */
@SuppressLint("ViewConstructor")
internal class ScanBeamView (context: Context) : View(context) {

  private val density = resources.displayMetrics.density
  /**
   * Band thickness and the gap between the band and the finder's inner edges, both in pixels
   * scaled from dp.
   */
  private val beamH = 3.5f * density
  private val beamInset = 10f * density

  private val finderRect = RectF()

  /**
   * Fraction 0..1 of the band's travel down the finder; written only by the animator listener and
   * read in paintBeam.
   */
  private var beamProgress = 0f
  private var beamAnimator: ValueAnimator? = null

  private val beamPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.FILL
  }
  private val beamGlowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.argb(48, 18, 232, 128)
    style = Paint.Style.FILL
    // The blur only shows because init switches the view to a software layer.
    maskFilter = BlurMaskFilter(18f * density, BlurMaskFilter.Blur.NORMAL)
  }
  private val cornerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.parseColor("#3a4d8f")
    style = Paint.Style.STROKE
    strokeWidth = 5f * density
    strokeCap = Paint.Cap.ROUND
  }
  private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.parseColor("#55000000")
    style = Paint.Style.FILL
  }

  init {
    // 软件绘制，BlurMaskFilter 才会生效
    setLayerType(LAYER_TYPE_SOFTWARE, null)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    runBeamLoop()
  }

  override fun onDetachedFromWindow() {
    haltBeamLoop()
    super.onDetachedFromWindow()
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    layoutFinder(w, h)
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    // Nothing can be drawn before the view has been measured.
    if (width <= 0 || height <= 0) return
    paintMask(canvas)
    paintCorners(canvas)
    paintBeam(canvas)
  }

  fun haltBeamLoop (): Unit {
    beamAnimator?.cancel()
    beamAnimator = null
  }

  private fun runBeamLoop (): Unit {
    // Keeps a second animator from stacking up if the view is attached again without having been
    // detached.
    if (beamAnimator != null) return
    val anim = ValueAnimator.ofFloat(0f, 1f)
    anim.duration = 1800L
    anim.repeatCount = ValueAnimator.INFINITE
    anim.repeatMode = ValueAnimator.RESTART
    anim.addUpdateListener { a ->
      beamProgress = a.animatedValue as Float
      invalidate()
    }
    anim.start()
    beamAnimator = anim
  }

  private fun layoutFinder (w: Int, h: Int): Unit {
    val marginH = 20f * density
    // At 1080x1920 with density 3, marginH is 60, fw is min(864, 960) = 864 and fh is min(259.2,
    // 1190.4) = 259.2, so the finder spans x 108..972 and is centred vertically.
    val fw = min(w * 0.8f, w.toFloat() - marginH * 2f)
    val fh = min(fw * 0.3f, h * 0.62f)
    val left = (w.toFloat() - fw) / 2f
    val top = (h.toFloat() - fh) / 2f
    finderRect.set(left, top, left + fw, top + fh)
  }

  private fun paintMask (canvas: Canvas): Unit {
    // Top and bottom bands span the full width, while the side bands cover only the finder's
    // height, so no area is darkened twice.
    val w = width.toFloat()
    val h = height.toFloat()
    // 除了取景框处有空，其他都填充 mask
    canvas.drawRect(0f, 0f, w, finderRect.top, maskPaint)
    canvas.drawRect(0f, finderRect.bottom, w, h, maskPaint)
    canvas.drawRect(0f, finderRect.top, finderRect.left, finderRect.bottom, maskPaint)
    canvas.drawRect(finderRect.right, finderRect.top, w, finderRect.bottom, maskPaint)
  }

  private fun paintCorners (canvas: Canvas): Unit {
    // Each bracket arm is 22% of the shorter finder side, for example 0.22 × 259.2 ≈ 57 px.
    val len = min(finderRect.width(), finderRect.height()) * 0.22f
    val l = finderRect.left
    val t = finderRect.top
    val r = finderRect.right
    val b = finderRect.bottom
    // Each pair of lines meets at one finder corner to form an L.
    canvas.drawLine(l, t, l + len, t, cornerPaint)
    canvas.drawLine(l, t, l, t + len, cornerPaint)
    canvas.drawLine(r - len, t, r, t, cornerPaint)
    canvas.drawLine(r, t, r, t + len, cornerPaint)
    canvas.drawLine(l, b - len, l, b, cornerPaint)
    canvas.drawLine(l, b, l + len, b, cornerPaint)
    canvas.drawLine(r, b - len, r, b, cornerPaint)
    canvas.drawLine(r - len, b, r, b, cornerPaint)
  }

  // 水平绿色光带
  private fun paintBeam (canvas: Canvas): Unit {
    val innerH = finderRect.height() - beamInset * 2f
    // If the finder is shorter than the two insets combined, no band is drawn.
    if (innerH <= 0f) return
    // With an inset of 30 and a finder height of 259.2, innerH is 199.2, so progress 0.5 puts the
    // band 30 + 99.6 = 129.6 px below the finder top.
    val y = finderRect.top + beamInset + innerH * beamProgress
    val half = beamH / 2f
    val left = finderRect.left + beamInset
    val right = finderRect.right - beamInset
    // Rebuilt every frame because y moves; the colour fades from transparent at both ends to
    // opaque green at mid-width.
    val shader = LinearGradient(
      left, y, right, y,
      intArrayOf(
        Color.argb(0, 18, 232, 128),
        Color.argb(255, 18, 232, 128),
        Color.argb(0, 18, 232, 128)
      ),
      floatArrayOf(0f, 0.5f, 1f),
      Shader.TileMode.CLAMP
    )
    beamPaint.shader = shader
    // The blurred glow is drawn first so it sits under the band, and it extends 8 dp beyond the
    // band above and below.
    canvas.drawRoundRect(
      left,
      y - half - 8f * density,
      right,
      y + half + 8f * density,
      10f * density,
      10f * density,
      beamGlowPaint
    )
    // A corner radius equal to the thickness rounds the band's ends fully.
    canvas.drawRoundRect(left, y - half, right, y + half, beamH, beamH, beamPaint)
  }

}
