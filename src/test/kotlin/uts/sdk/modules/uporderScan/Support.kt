package uts.sdk.modules.uporderScan

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import io.dcloud.uts.UTSAndroid
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A host app's page that made itself the uni activity. */
fun hostPage(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get().also { UTSAndroid.setUniActivity(it) }

/** A PNG file showing [text] as a code of [format]. */
fun codePicture(text: String, format: BarcodeFormat = BarcodeFormat.QR_CODE, w: Int = 360, h: Int = 360): File {
	val m = MultiFormatWriter().encode(text, format, w, h)
	val pixels = IntArray(m.width * m.height) { i -> if (m.get(i % m.width, i / m.width)) Color.BLACK else Color.WHITE }
	val file = File.createTempFile("code", ".png")
	file.outputStream().use { Bitmap.createBitmap(pixels, m.width, m.height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
	return file
}

/** Runs the main looper, as the app's main thread would, until [done] holds. */
fun idleUntil(timeoutMs: Long = 20000, done: () -> Boolean) {
	val end = System.currentTimeMillis() + timeoutMs
	while (!done()) {
		check(System.currentTimeMillis() < end) { "timed out" }
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120))
		Thread.sleep(20)
	}
}
