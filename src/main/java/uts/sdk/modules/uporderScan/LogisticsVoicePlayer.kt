/*
 * Speaks a short success or failure phrase through a TextToSpeech engine created lazily on the
 * main thread, and plays a beep when the engine fails, lacks a Chinese voice or takes longer than
 * 1200 ms to start. The flags ready and failed decide the path: once ready, calls speak directly;
 * once failed, calls only beep. A request that arrives before the engine is ready waits in
 * pendingOk, and whichever runs first, the init callback or the watchdog, takes it and clears it.
 * All engine and tone work is posted to the main looper.
 */
package uts.sdk.modules.uporderScan

import android.content.Context
import android.media.AudioAttributes
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech

import java.util.Locale

import kotlin.jvm.JvmStatic

internal object LogisticsVoicePlayer {
	private var appContext: Context? = null
	private var tts: TextToSpeech? = null
	@Volatile
	private var ready = false
	@Volatile
	private var failed = false
	private var creating = false
	private var pendingOk: Boolean? = null

	private val mainHandler = Handler(Looper.getMainLooper())
	
	// 初始化超时看门狗
	private val INIT_TIMEOUT_MS = 1200L
	private val initWatchdog = Runnable {
		// The watchdog acts only if a request is still waiting; if the engine succeeds later, the
		// init callback sets failed back to false.
		if (!ready) {
			// TTS 初始化超时，禁用并退回提示音
			pendingOk?.let { ok ->
				pendingOk = null
				failed = true
				playTone(ok)
			}
		}
	}

	@JvmStatic
	fun warmUp(context: Context) {
		appContext = context.applicationContext
		mainHandler.post { ensureTts() }
	}

	@JvmStatic
	fun speak(context: Context, ok: Boolean): Boolean {
		appContext = context.applicationContext
		// After failure, every call is answered by a tone without trying TTS again.
		if (failed) {
			mainHandler.post { playTone(ok) }
			return true
		}
		if (!ready) {
			// Each early call overwrites the waiting request, so only the most recent result is
			// played once init ends.
			pendingOk = ok
			mainHandler.post { ensureTts() }
			
			// 启动 1.2s 看门狗（如果初始化卡住，强制放弃 TTS）
			mainHandler.postDelayed(initWatchdog, INIT_TIMEOUT_MS)
			return true
		}
		mainHandler.post { speakNow(ok) }
		return true
	}

	private fun ensureTts() {
		// The creating flag stops a second engine from being built while the first one's init
		// callback is still pending.
		if (tts != null || failed || creating) return
		val ctx = appContext ?: return
		creating = true
		tts = TextToSpeech(ctx) { status ->
			creating = false
			if (status == TextToSpeech.SUCCESS) {
				try {
					tts?.setAudioAttributes(
						AudioAttributes.Builder()
							.setUsage(AudioAttributes.USAGE_MEDIA)
							.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
							.build()
					)
				} catch (_: Exception) {}
				// Simplified Chinese is tried first and then generic Chinese; the engine counts as
				// ready only if the final result is neither missing data nor unsupported.
				var loc = tts?.setLanguage(Locale.SIMPLIFIED_CHINESE)
				if (loc == TextToSpeech.LANG_MISSING_DATA || loc == TextToSpeech.LANG_NOT_SUPPORTED) {
					loc = tts?.setLanguage(Locale.CHINESE)
				}
				ready = loc != TextToSpeech.LANG_MISSING_DATA
					&& loc != TextToSpeech.LANG_NOT_SUPPORTED
				failed = !ready
			} else {
				failed = true
			}
			// A failed engine is shut down so its service binding is released; failed keeps it
			// from being built again.
			if (failed) {
				try { tts?.shutdown() } catch (_: Exception) {}
				tts = null
			}
			pendingOk?.let { ok ->
				pendingOk = null
				if (ready) speakNow(ok) else playTone(ok)
			}
		}
	}

	private fun speakNow(ok: Boolean) {
		if (failed || !ready) {
			playTone(ok)
			return
		}
		val text = if (ok) "扫码成功" else "扫码失败"
		try {
			// QUEUE_FLUSH cuts off any phrase still playing, so rapid scans announce only the
			// newest result.
			val result = tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "scan-logistics")
			if (result != TextToSpeech.SUCCESS) {
				playTone(ok)
			}
		} catch (_: Exception) {
			playTone(ok)
		}
	}

	private fun playTone(ok: Boolean) {
		try {
			val gen = ToneGenerator(android.media.AudioManager.STREAM_MUSIC, 100)
			gen.startTone(
				if (ok) ToneGenerator.TONE_PROP_ACK
				else ToneGenerator.TONE_PROP_NACK,
				220
			)
			// The generator is released after 350 ms, which is after the 220 ms tone ends, so the
			// sound is not cut short.
			mainHandler.postDelayed({
				try {
					gen.release()
				} catch (_: Exception) {}
			}, 350)
		} catch (_: Exception) {}
	}
}
