/*
 * Stand-in for the uni-app runtime's error types (io.dcloud.uniapp), which no registry serves:
 * an error with a subject, a message and a code.
 */
package io.dcloud.uniapp

interface IUniError {
	var errSubject: String
	var errMsg: String
	var errCode: Number
}

open class UniError : IUniError {
	override var errSubject: String = ""
	override var errMsg: String = ""
	override var errCode: Number = 0
}
