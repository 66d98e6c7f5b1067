/*
 * Stand-in for the uni-app runtime's value types (io.dcloud.uts), which no registry serves: only
 * the members that the plug-in calls. UTSArray is a list that also takes Number indexes and has
 * the JS-style length, push and join; a UTSCallback runs the host's function with the JS
 * arguments, and fnJS caches the native wrapper that the plug-in builds for it.
 */
package io.dcloud.uts

@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class JsonNotNull

open class UTSObject

open class UTSJSONObject : UTSObject()

open class UTSArray<T> : ArrayList<T>() {
	val length: Number
		get() = size

	operator fun get(index: Number): T = get(index.toInt())

	fun push(vararg items: T): Number {
		addAll(items.asList())
		return size
	}

	fun join(separator: String): String = joinToString(separator)
}

open class UTSCallback(private val fn: (args: Array<out Any?>) -> Any?) {
	var fnJS: Any? = null

	open fun invoke(vararg args: Any?): Any? = fn(args)
}
