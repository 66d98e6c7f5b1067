/*
 * Stand-in for the uni-app runtime's Number operators (io.dcloud.uts), which no registry serves:
 * JS-like arithmetic and comparison on Kotlin Numbers. Whole numbers stay whole; any other
 * operand makes the result a Double.
 */
package io.dcloud.uts

private fun isWhole(n: Number): Boolean = n is Int || n is Long || n is Short || n is Byte

operator fun Number.compareTo(other: Number): Int =
	if (isWhole(this) && isWhole(other)) toLong().compareTo(other.toLong()) else toDouble().compareTo(other.toDouble())

operator fun Number.plus(other: Number): Number {
	if (!isWhole(this) || !isWhole(other)) return toDouble() + other.toDouble()
	val sum = toLong() + other.toLong()
	return if (sum >= Int.MIN_VALUE && sum <= Int.MAX_VALUE) sum.toInt() else sum
}

operator fun Number.inc(): Number = this + 1

fun Number.toString(radix: Int): String {
	val d = toDouble()
	return if (isWhole(this) || d == Math.floor(d)) java.lang.Long.toString(toLong(), radix) else d.toString()
}

fun numberEquals(a: Number, b: Number): Boolean = a.compareTo(b) == 0
