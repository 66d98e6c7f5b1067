/*
 * Launches the scan activity by an explicit Intent that carries the caller's options as extras,
 * then polls ScanEventBus every 120 ms and sends each event tagged with the current session id to
 * the caller's callbacks. While the scanner is open, calls into it (panel updates, resume, toast,
 * close, feedback) go through ScanCommandBus. The module-level state (pollTimerId, activeOptions,
 * activeSession, sessionCounter) belongs to one scan at a time: openScan replaces it and
 * finishSession clears it. The voice and PDA broadcast functions pass their work to their
 * managers, and the ByJs functions forward calls from the JS side.
 */
package uts.sdk.modules.uporderScan

import android.content.Intent

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.clearInterval
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.plus
import io.dcloud.uts.setInterval
import io.dcloud.uts.toString

val ScanErrorSubject: String = "uporder-scan"

val ACTIVITY_CLASS: String = "uts.sdk.modules.uporderScan.ScanActivity"
val EXTRA_FORMATS: String = "upscan_formats"
val EXTRA_CONTINUOUS: String = "upscan_continuous"
val EXTRA_PAUSE: String = "upscan_pause_after_mark"
val EXTRA_HINT: String = "upscan_hint"
val EXTRA_EMPTY_HINT: String = "upscan_empty_hint"
val EXTRA_FINISH_TEXT: String = "upscan_finish_text"
val EXTRA_CAPTURE: String = "upscan_capture"
val EXTRA_VIBRATE: String = "upscan_vibrate"
val EXTRA_SMART_ZOOM: String = "upscan_smart_zoom"
val EXTRA_RESOLUTION: String = "upscan_resolution"
val EXTRA_SESSION: String = "upscan_session"

/**
 * A value of -1 means no interval is running, and stopPolling only clears the timer when the id is
 * 0 or more.
 */
var pollTimerId: Number = -1
var activeOptions: ScanOptions? = null
var sessionCounter: Number = 0
/**
 * An empty value means no session is open; handleCurrentEvent drops any event whose session field
 * is empty or differs, so events left over from an earlier launch are ignored.
 */
var activeSession: String = ""

val updateScanPanel: (json: String) -> Unit = { json ->
	ScanCommandBus.setPanel(json)
}

val resumeScan: () -> Unit = {
	ScanCommandBus.requestResume()
}

val showScanToast: (text: String) -> Unit = { text ->
	if (text.length != 0) {
		ScanCommandBus.requestToast(text)
	}
}

val closeScan: () -> Unit = {
	ScanCommandBus.requestClose()
}

fun stopPolling() {
	if (pollTimerId >= 0) {
		clearInterval(pollTimerId)
		pollTimerId = -1
	}
}

fun emitFailure(opts: ScanOptions?, code: Number) {
	val fail = ScanFailImpl(code)
	opts?.fail?.invoke(fail)
}

/**
 * The timer is stopped first so drainEvents cannot run again for a session whose options have
 * already been cleared.
 */
fun finishSession() {
	stopPolling()
	activeOptions = null
	activeSession = ""
	ScanEventBus.detach()
}

fun handleCurrentEvent() {
	// Field 0 holds the session id and field 1 the event type; the meaning of later fields depends
	// on the type. For a hit, fields 2 to 4 are strings and field 5 becomes true only when it is
	// exactly "1".
	val eventSession = ScanEventBus.field(0)
	if (eventSession.length == 0 || eventSession != activeSession) {
		return
	}

	val eventType = ScanEventBus.field(1)
	// The options are captured before any branch runs, so the closed and fail callbacks still fire
	// after finishSession has cleared activeOptions.
	val opts = activeOptions
	if (eventType == "hit") {
		if (opts != null) {
			val hit = ScanHit(
				ScanEventBus.field(2),
				ScanEventBus.field(3),
				ScanEventBus.field(4),
				ScanEventBus.field(5) == "1"
			)
			opts.success?.invoke(hit)
		}
		return
	}
	if (eventType == "finish") {
		if (opts != null) {
			opts.finish?.invoke()
		}
		return
	}
	if (eventType == "resume") {
		if (opts != null) {
			opts.resume?.invoke()
		}
		return
	}
	if (eventType == "closed") {
		// The photo path is read before finishSession detaches the bus.
		val photoPath = ScanEventBus.field(2)
		finishSession()
		if (opts != null) {
			opts.closed?.invoke(photoPath)
		}
		return
	}
	if (eventType == "fail") {
		val reason = ScanEventBus.field(2)
		// Only the reasons "9021002" and "9021004" are passed through; any other reason, an empty
		// one included, is reported as 9021001.
		var code: Number = 9021001
		if (reason == "9021002") {
			code = 9021002
		}
		if (reason == "9021004") {
			code = 9021004
		}
		finishSession()
		emitFailure(opts, code)
	}
}

fun drainEvents() {
	// Every event that poll reports as available is handled in one tick, so a burst of hits
	// arriving between timer ticks is not delayed to later ticks.
	while (ScanEventBus.poll()) {
		handleCurrentEvent()
	}
}

fun openScan(options: ScanOptions?) {
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		// Without an activity, nothing is launched and no session state is touched; only the fail
		// callback runs.
		emitFailure(options, 9021001)
		return
	}

	// Every launch gets a new id: the first open uses "1" and the next uses "2", so late events
	// from session "1" no longer match.
	sessionCounter = sessionCounter + 1
	activeSession = sessionCounter.toString(10)
	// Any earlier session's timer, event bus and commands are torn down before the new options are
	// installed.
	stopPolling()
	ScanEventBus.detach()
	ScanCommandBus.reset()
	activeOptions = options

	var formatsCsv = ""
	var continuous = false
	var pauseAfterMark = false
	var hintText = ""
	var emptyText = ""
	var finishText = ""
	var captureSnapshot = true
	var vibrate = true
	var smartZoom = true
	var resolution = ""

	if (options != null) {
		continuous = options.continuous ?: false
		pauseAfterMark = options.pauseAfterMark ?: false
		hintText = options.hintText ?: ""
		emptyText = options.emptyText ?: ""
		finishText = options.finishText ?: ""
		captureSnapshot = options.captureSnapshot ?: true
		vibrate = options.vibrate ?: true
		smartZoom = options.smartZoom ?: true
		resolution = options.resolution ?: ""

		// Empty format entries are dropped before joining, so ["QR_CODE", "", "EAN_13"] becomes
		// "QR_CODE,EAN_13"; a missing or empty list sends "".
		if (options.formats != null && options.formats!!.length > 0) {
			val formatItems: UTSArray<String> = UTSArray()
			var index: Number = 0
			while (index < options.formats!!.length) {
				val format = options.formats!![index]
				if (format != null && format.length > 0) {
					formatItems.push(format)
				}
				index++
			}
			formatsCsv = formatItems.join(",")
		}
	}

	// Polling starts before the activity is launched, so events from its first moments are picked
	// up on the next 120 ms tick.
	pollTimerId = setInterval({
		drainEvents()
	}, 120)

	try {
		val intent = Intent()
		intent.setClassName(activity, ACTIVITY_CLASS)
		intent.putExtra(EXTRA_FORMATS, formatsCsv)
		intent.putExtra(EXTRA_CONTINUOUS, continuous)
		intent.putExtra(EXTRA_PAUSE, pauseAfterMark)
		intent.putExtra(EXTRA_HINT, hintText)
		intent.putExtra(EXTRA_EMPTY_HINT, emptyText)
		intent.putExtra(EXTRA_FINISH_TEXT, finishText)
		intent.putExtra(EXTRA_CAPTURE, captureSnapshot)
		intent.putExtra(EXTRA_VIBRATE, vibrate)
		intent.putExtra(EXTRA_SMART_ZOOM, smartZoom)
		intent.putExtra(EXTRA_RESOLUTION, resolution)
		intent.putExtra(EXTRA_SESSION, activeSession)
		activity.startActivity(intent)
	} catch (e: Throwable) {
		// If the launch throws, the timer just started is stopped and the session cleared before
		// 9021001 is reported.
		finishSession()
		emitFailure(options, 9021001)
	}
}

fun playCountFeedback(ok: Boolean) {
	ScanCommandBus.requestFeedback(ok)
}

/**
 * 物流扫码专用语音：播报「扫码成功」/「扫码失败」。
 * 走 Android TextToSpeech，不读条码内容；TTS 不可用时回退提示音。
 */
fun playLogisticsVoice(ok: Boolean): Boolean {
	// The result is false only when there is no activity; otherwise it is whatever the voice
	// player returns.
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		return false
	}
	return LogisticsVoicePlayer.speak(activity.applicationContext, ok)
}

/** 启动 PDA 广播接收。 */
fun startPdaBroadcast(actionsCsv: String, extrasCsv: String): String {
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		// Without an activity, a message string is returned in place of the manager's result.
		return "无法获取 Activity"
	}
	return PdaBroadcastManager.start(activity, actionsCsv, extrasCsv)
}

fun stopPdaBroadcast() {
	PdaBroadcastManager.stop()
}

fun pollPdaBroadcast(): Boolean {
	return PdaBroadcastManager.poll()
}

fun pdaBroadcastField(index: Number): String {
	return PdaBroadcastManager.field(index)
}

// 供 JS 侧调用的包装
fun openScanByJs(options: ScanOptionsJSONObject?) {
	// The JSON callbacks are wrapped so that a missing one does nothing, and null options reach
	// openScan as null, which then uses its defaults.
	openScan(if (options != null) ScanOptions(
		formats = options.formats,
		continuous = options.continuous,
		pauseAfterMark = options.pauseAfterMark,
		hintText = options.hintText,
		emptyText = options.emptyText,
		finishText = options.finishText,
		captureSnapshot = options.captureSnapshot,
		vibrate = options.vibrate,
		smartZoom = options.smartZoom,
		resolution = options.resolution,
		success = { hit: ScanHit ->
			options.success?.invoke(hit)
		},
		finish = {
			options.finish?.invoke()
		},
		resume = {
			options.resume?.invoke()
		},
		closed = { photoPath: String ->
			options.closed?.invoke(photoPath)
		},
		fail = { fail: ScanFail ->
			options.fail?.invoke(fail)
		}
	) else null)
}

fun playCountFeedbackByJs(ok: Boolean) {
	playCountFeedback(ok)
}

fun playLogisticsVoiceByJs(ok: Boolean): Boolean {
	return playLogisticsVoice(ok)
}

fun updateScanPanelByJs(json: String) {
	updateScanPanel(json)
}

fun resumeScanByJs() {
	resumeScan()
}

fun showScanToastByJs(message: String) {
	showScanToast(message)
}

fun closeScanByJs() {
	closeScan()
}

fun startPdaBroadcastByJs(actionsCsv: String, extrasCsv: String): String {
	return startPdaBroadcast(actionsCsv, extrasCsv)
}

fun stopPdaBroadcastByJs() {
	stopPdaBroadcast()
}

fun pollPdaBroadcastByJs(): Boolean {
	return pollPdaBroadcast()
}

fun pdaBroadcastFieldByJs(index: Number): String {
	return pdaBroadcastField(index)
}
