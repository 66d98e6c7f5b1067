package uts.sdk.modules.uporderScan

import android.content.Intent
import android.media.ToneGenerator
import android.os.Looper
import android.speech.tts.TextToSpeech
import io.dcloud.uts.UTSAndroid
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class PdaVoiceTest {
	private fun idle() = shadowOf(Looper.getMainLooper()).idle()

	/** The voice player lives as long as the app's process: each test starts it anew. */
	@Before
	fun newProcess() {
		for ((name, value) in listOf("tts" to null, "ready" to false, "failed" to false, "creating" to false, "pendingOk" to null)) {
			LogisticsVoicePlayer::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
		}
		hostPage()
	}

	/** Plays the TTS engine's part: it reports how its start went. */
	private fun engineStarts(status: Int): TextToSpeech {
		idle()
		val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
		shadowOf(tts).onInitListener.onInit(status)
		idle()
		return tts
	}

	@Test
	fun pdaBroadcastQueuesEachCode() {
		val app = RuntimeEnvironment.getApplication()
		assertEquals("", startPdaBroadcast("com.a.SCAN, com.b.SCAN", "barcode_string,data"))
		app.sendBroadcast(Intent("com.a.SCAN").putExtra("barcode_string", "A1").putExtra("data", "x"))
		app.sendBroadcast(Intent("com.b.SCAN").putExtra("data", "B2"))
		app.sendBroadcast(Intent("com.a.SCAN").putExtra("other", "C3"))
		idle()
		val got = ArrayList<String>()
		while (pollPdaBroadcast()) got += pdaBroadcastField(0) + "@" + pdaBroadcastField(1) + pdaBroadcastField(2)
		assertEquals(listOf("A1@com.a.SCAN", "B2@com.b.SCAN"), got)
		assertEquals("", pdaBroadcastField(0))
		stopPdaBroadcast()
		app.sendBroadcast(Intent("com.a.SCAN").putExtra("data", "D4"))
		idle()
		assertFalse(pollPdaBroadcast())
		assertTrue(startPdaBroadcast("", "data").isNotEmpty())
		assertTrue(startPdaBroadcast("com.a.SCAN", "").isNotEmpty())
	}

	@Test
	fun speaksTheResultInChinese() {
		ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE)
		assertTrue(playLogisticsVoice(true))
		val tts = engineStarts(TextToSpeech.SUCCESS)
		assertEquals("扫码成功", shadowOf(tts).lastSpokenText)
		playLogisticsVoice(false)
		idle()
		assertEquals("扫码失败", shadowOf(tts).lastSpokenText)
	}

	@Test
	fun tonesWhenTheEngineFailsOrLacksChinese() {
		playLogisticsVoice(true)
		assertTrue(shadowOf(engineStarts(TextToSpeech.ERROR)).isShutdown)
		newProcess()
		playLogisticsVoice(false)
		assertTrue(shadowOf(engineStarts(TextToSpeech.SUCCESS)).isShutdown)
		assertEquals(listOf(ToneGenerator.TONE_PROP_ACK, ToneGenerator.TONE_PROP_NACK), ShadowToneGenerator.getPlayedTones().map { it.type() })
		UTSAndroid.setUniActivity(null)
		assertFalse(playLogisticsVoice(true))
	}
}
