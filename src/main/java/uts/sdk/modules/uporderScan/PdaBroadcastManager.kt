/*
 * Receives the broadcasts that a PDA's built-in scanner sends for each code it reads. start
 * registers one exported receiver on the application context for the given actions; each
 * broadcast that carries one of the given string extras is queued as [code, action]. Like
 * ScanEventBus, a caller takes one entry into current with poll and reads it with field.
 */
package uts.sdk.modules.uporderScan

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.core.content.ContextCompat

import java.util.concurrent.ConcurrentLinkedQueue

object PdaBroadcastManager {
	private val queue: ConcurrentLinkedQueue<Array<String>> = ConcurrentLinkedQueue()
	@Volatile private var current: Array<String>? = null
	private var registeredContext: Context? = null
	private var receiver: BroadcastReceiver? = null

	/** 开始监听；成功返回空串，参数不全时返回提示语。 */
	@JvmStatic
	fun start(activity: Activity, actionsCsv: String, extrasCsv: String): String {
		// A new start always drops the earlier registration and whatever it had queued.
		stop()
		val actions = splitCsv(actionsCsv)
		val extraKeys = splitCsv(extrasCsv)
		if (actions.isEmpty()) return "未指定广播 Action"
		if (extraKeys.isEmpty()) return "未指定条码 Extra"
		val context = activity.applicationContext
		val r = object : BroadcastReceiver() {
			override fun onReceive(ctx: Context, intent: Intent) {
				// The keys are tried in the given order; the first non-empty string extra is the code.
				val code = extraKeys.firstNotNullOfOrNull { key -> intent.getStringExtra(key)?.takeIf { it.isNotEmpty() } }
					?: return
				queue.offer(arrayOf(code, intent.action ?: ""))
			}
		}
		val filter = IntentFilter()
		for (action in actions) filter.addAction(action)
		// Exported, because the PDA's scanner service is another app.
		ContextCompat.registerReceiver(context, r, filter, ContextCompat.RECEIVER_EXPORTED)
		registeredContext = context
		receiver = r
		return ""
	}

	@JvmStatic
	fun stop() {
		val r = receiver
		val context = registeredContext
		receiver = null
		registeredContext = null
		if (r != null && context != null) {
			try {
				context.unregisterReceiver(r)
			} catch (_: Exception) {
			}
		}
		queue.clear()
		current = null
	}

	/** 取出一条广播；无数据返回 false。 */
	@JvmStatic
	fun poll(): Boolean {
		current = queue.poll()
		return current != null
	}

	/** 0 条码；1 广播 Action；越界或无数据返回空串 */
	@JvmStatic
	fun field(index: Number): String {
		val c = current ?: return ""
		val i = index.toInt()
		return if (i >= 0 && i < c.size) c[i] else ""
	}

	private fun splitCsv(csv: String): List<String> = csv.split(",").map { it.trim() }.filter { it.isNotEmpty() }
}
