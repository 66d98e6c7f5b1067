/*
 * Stand-in for the uni-app runtime's timers (io.dcloud.uts), which no registry serves:
 * setInterval runs its callback on the main looper every ms milliseconds until clearInterval is
 * called with the id it returned.
 */
package io.dcloud.uts

import android.os.Handler
import android.os.Looper

private val intervals = HashMap<Int, Runnable>()
private var lastIntervalId = 0

fun setInterval(callback: () -> Unit, ms: Number): Number {
	val id = ++lastIntervalId
	val handler = Handler(Looper.getMainLooper())
	val tick = object : Runnable {
		override fun run() {
			if (!intervals.containsKey(id)) return
			callback()
			handler.postDelayed(this, ms.toLong())
		}
	}
	intervals[id] = tick
	handler.postDelayed(tick, ms.toLong())
	return id
}

fun clearInterval(id: Number) {
	intervals.remove(id.toInt())
}
