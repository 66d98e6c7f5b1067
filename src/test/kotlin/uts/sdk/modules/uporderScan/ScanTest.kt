package uts.sdk.modules.uporderScan

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.media.ToneGenerator
import android.net.Uri
import android.os.Vibrator
import android.view.View
import android.widget.TextView
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.zxing.BarcodeFormat
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class ScanTest {
	private val events = ArrayList<String>()
	private val hits = ArrayList<ScanHit>()

	@Before
	fun noScene() = ProcessCameraProvider.setScene(null)

	private fun options(continuous: Boolean = false, pause: Boolean = false, formats: String? = null, resolution: String? = null) =
		ScanOptions(
			formats = formats?.let { UTSArray<String>().apply { push(it, "") } },
			continuous = continuous,
			pauseAfterMark = pause,
			resolution = resolution,
			success = { hits += it; events += "hit:" + it.content },
			finish = { events += "finish" },
			resume = { events += "resume" },
			closed = { events += "closed:$it" },
			fail = { events += "fail:" + it.errCode }
		)

	/** Plays the host's and Android's part: the page, the granted camera, the started scanner. */
	private fun launch(options: ScanOptions, grant: Boolean = true): ScanActivity {
		val host: Activity = hostPage()
		if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
		openScan(options)
		return Robolectric.buildActivity(ScanActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
	}

	private fun show(text: String, format: BarcodeFormat = BarcodeFormat.QR_CODE) =
		ProcessCameraProvider.setScene((if (format == BarcodeFormat.QR_CODE) codePicture(text) else codePicture(text, format, 400, 200)).path)

	private fun runFor(ms: Long) {
		val end = System.currentTimeMillis() + ms
		idleUntil { System.currentTimeMillis() > end }
	}

	private fun view(page: Activity, text: String): View? {
		val found = ArrayList<View>()
		page.window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT or View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
		return found.firstOrNull { it.isShown && ((it as? TextView)?.text?.toString() == text || it.contentDescription == text) }
	}

	@Test
	fun scansOneQrCodeWithSnapshot() {
		show("SF1234567890")
		launch(options())
		idleUntil { events.contains("closed:hit") }
		assertEquals(listOf("hit:SF1234567890", "closed:hit"), events)
		assertEquals("QR_CODE", hits[0].format)
		assertFalse(hits[0].fromAlbum)
		val photo = File(hits[0].photoPath)
		assertTrue(photo.path, Regex(".*/scan-cache/\\d{4}-\\d\\d-\\d\\d/\\d{6}_SF1234567890\\.jpg").matches(photo.path))
		assertTrue(photo.isFile && photo.length() in 1..110 * 1024)
		val vibrator = RuntimeEnvironment.getApplication().getSystemService(Vibrator::class.java)
		assertEquals(40L, shadowOf(vibrator).milliseconds)
	}

	@Test
	fun snapshotKeepsTheColours() {
		val card = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888)
		Canvas(card).apply {
			drawColor(Color.YELLOW)
			drawBitmap(codePicture("CARD-1").inputStream().use { BitmapFactory.decodeStream(it) }, 120f, 120f, null)
		}
		val scene = File.createTempFile("card", ".png")
		scene.outputStream().use { card.compress(Bitmap.CompressFormat.PNG, 100, it) }
		ProcessCameraProvider.setScene(scene.path)
		launch(options())
		idleUntil { events.contains("closed:hit") }
		val corner = File(hits[0].photoPath).inputStream().use { BitmapFactory.decodeStream(it) }.getPixel(4, 4)
		assertTrue(Integer.toHexString(corner), Color.red(corner) > 200 && Color.green(corner) > 200 && Color.blue(corner) < 90)
	}

	@Test
	fun formatNames() {
		assertArrayEquals(intArrayOf(Barcode.FORMAT_QR_CODE, Barcode.FORMAT_EAN_13), SymbologyUtil.parseFormatList(" QR_CODE, ,FOO,EAN_13"))
		assertArrayEquals(intArrayOf(Barcode.FORMAT_ALL_FORMATS), SymbologyUtil.parseFormatList("qr, "))
		assertEquals("CODE_128", SymbologyUtil.nameOf(Barcode.FORMAT_CODE_128))
		assertEquals("UNKNOWN", SymbologyUtil.nameOf(Barcode.FORMAT_ALL_FORMATS))
		assertFalse(SymbologyUtil.isDecodedText(Barcode("", Barcode.FORMAT_QR_CODE, null)))
	}

	@Test
	fun formatsLimitTheSymbologies() {
		show("IGNORED")
		launch(options(formats = "EAN_13"))
		runFor(1200)
		assertTrue(events.isEmpty())
		show("4006381333931", BarcodeFormat.EAN_13)
		idleUntil { events.contains("closed:hit") }
		assertEquals("4006381333931", hits[0].content)
		assertEquals("EAN_13", hits[0].format)
	}

	@Test
	fun continuousReportsEachCodeOnceWithinTheThrottle() {
		show("A-1")
		val page = launch(options(continuous = true))
		idleUntil { hits.size == 1 }
		runFor(500)
		assertEquals(listOf("hit:A-1"), events)
		show("B-2")
		idleUntil { hits.size == 2 }
		assertEquals(listOf("hit:A-1", "hit:B-2"), events)
		view(page, "完成")!!.performClick()
		show("C-3")
		runFor(1500)
		assertEquals(listOf("hit:A-1", "hit:B-2", "finish"), events)
	}

	@Test
	fun pauseAfterMarkWaitsForResumeScan() {
		show("A-1")
		launch(options(continuous = true, pause = true))
		idleUntil { hits.size == 1 }
		show("B-2")
		runFor(1500)
		assertEquals(listOf("hit:A-1"), events)
		resumeScan()
		idleUntil { hits.size == 2 }
		assertEquals("B-2", hits[1].content)
	}

	@Test
	fun albumPictureWithAndWithoutCode() {
		val page = launch(options())
		fun pick(picture: File) {
			view(page, "相册")!!.performClick()
			val request = shadowOf(page).nextStartedActivityForResult
			shadowOf(page).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
		}
		val blank = File.createTempFile("blank", ".png")
		blank.outputStream().use { Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
		pick(blank)
		idleUntil { ShadowToast.getTextOfLatestToast() == "未识别到有效条码" }
		pick(codePicture("4006381333931", BarcodeFormat.EAN_13, 400, 200))
		idleUntil { events.contains("closed:hit") }
		assertEquals("EAN_13", hits[0].format)
		assertTrue(hits[0].fromAlbum)
		assertTrue(File(hits[0].photoPath).isFile)
	}

	@Test
	fun panelShowsJsonAndItsButtonsReport() {
		val page = launch(options(continuous = true))
		updateScanPanel("{\"title\":\"T\",\"items\":[\"a\",\"b\"]}")
		idleUntil { view(page, "T") != null }
		assertTrue(view(page, "a") != null && view(page, "b") != null && view(page, "暂无扫描记录") == null)
		updateScanPanel("{not json")
		runFor(300)
		assertTrue(view(page, "a") != null)
		updateScanPanel("{\"items\":[]}")
		idleUntil { view(page, "暂无扫描记录") != null }
		view(page, "继续扫码")!!.performClick()
		view(page, "完成")!!.performClick()
		idleUntil { events.contains("finish") }
		assertEquals(listOf("resume", "finish"), events)
		assertFalse(page.isFinishing)
	}

	@Test
	fun commandsWhileOpen() {
		val page = launch(options(continuous = true))
		showScanToast("")
		playCountFeedback(true)
		idleUntil { ShadowToneGenerator.getPlayedTones().isNotEmpty() }
		assertEquals(ToneGenerator.TONE_PROP_ACK, ShadowToneGenerator.getPlayedTones()[0].type())
		assertEquals(null, ShadowToast.getTextOfLatestToast())
		showScanToast("x")
		idleUntil { ShadowToast.getTextOfLatestToast() == "x" }
		closeScan()
		idleUntil { events.contains("closed:js") }
		assertTrue(page.isFinishing)
	}

	@Test
	fun failuresAndClosing() {
		UTSAndroid.setUniActivity(null)
		openScanByJs(ScanOptionsJSONObject().apply { fail = UTSCallback { events += "fail:" + (it[0] as ScanFail).errCode } })
		assertEquals(listOf("fail:9021001"), events)
		events.clear()
		val refused = launch(options(), grant = false)
		refused.onRequestPermissionsResult(53022, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
		idleUntil { events.isNotEmpty() }
		assertEquals(listOf("fail:9021002"), events)
		events.clear()
		val earlier = launch(options())
		val later = launch(options())
		@Suppress("DEPRECATION")
		earlier.onBackPressed()
		runFor(300)
		assertTrue(events.isEmpty())
		view(later, "关闭")!!.performClick()
		idleUntil { events.isNotEmpty() }
		assertEquals(listOf("closed:back"), events)
	}

	@Test
	fun cameraControls() {
		val old = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "scan-cache/2020-01-01/old.jpg")
		old.parentFile!!.mkdirs()
		old.writeBytes(byteArrayOf(1))
		old.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L)
		shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
		val page = launch(options(resolution = " 640X480 "))
		idleUntil { view(page, "打开手电筒")?.isEnabled == true }
		view(page, "打开手电筒")!!.performClick()
		idleUntil { view(page, "关闭手电筒") != null }
		assertFalse(old.parentFile!!.exists())
		show("SF-640")
		idleUntil { events.contains("closed:hit") }
		val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
		File(hits[0].photoPath).inputStream().use { BitmapFactory.decodeStream(it, null, bounds) }
		// the 640x480 frame of a square picture is 480x480, of which the snapshot keeps the centre 70%
		assertEquals(336, bounds.outWidth)
	}
}
