/*
 * Holds scan events in a process-wide queue until a consumer reads them. Producers call the push
 * methods to add events as string arrays. A consumer calls poll to take one event into current,
 * then reads its fields by index with field. poll must come before field, because field only reads
 * what the last poll left.
 */
package uts.sdk.modules.uporderScan

import java.util.concurrent.ConcurrentLinkedQueue

/**
 * 进程内事件队列：push* 系列把事件压入队列，调用方用 poll/field 取出后分发回调。
 */
object ScanEventBus {
	private val queue: ConcurrentLinkedQueue<Array<String>> = ConcurrentLinkedQueue()
	/**
	 * The event taken by the last poll; it stays until the next poll or detach.
	 */
	@Volatile private var current: Array<String>? = null

	@JvmStatic
	fun detach() {
		// Drops pending events and the current one, so any field call before the next successful
		// poll returns "".
		queue.clear()
		current = null
	}

	private fun push(session: String, vararg parts: String) {
		// session 永远是第一项，其后首项为 type，再往后是事件特定字段
		queue.offer(arrayOf(session, *parts))
	}

	@JvmStatic
	fun pushHit(session: String, content: String, format: String, photoPath: String, fromAlbum: Boolean) {
		// For example, pushHit("s", "abc", "QR", "/p.jpg", true) stores [s, hit, abc, QR, /p.jpg,
		// 1], so field(5) returns "1".
		push(session, "hit", content, format, photoPath, if (fromAlbum) "1" else "0")
	}
	@JvmStatic
	fun pushFinish(session: String) { push(session, "finish") }
	@JvmStatic
	fun pushResume(session: String) { push(session, "resume") }
	@JvmStatic
	fun pushClosed(session: String, reason: String) { push(session, "closed", reason) }
	@JvmStatic
	fun pushFail(session: String, code: Int) { push(session, "fail", code.toString()) }

	/** 取出一条待处理事件；无事件返回 false。调 field() 读字段。 */
	@JvmStatic
	fun poll(): Boolean {
		// On an empty queue poll yields null, which clears current and makes every field call
		// return "".
		current = queue.poll()
		return current != null
	}

	/** 读当前事件字段：0 session；1 type；2..n 事件特定；越界或无事件返回空串 */
	@JvmStatic
	fun field(index: Int): String {
		val c = current ?: return ""
		return if (index >= 0 && index < c.size) c[index] else ""
	}
}
