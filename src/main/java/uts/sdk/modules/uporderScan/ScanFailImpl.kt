/*
 * Builds a scan error from a code, setting the shared subject and picking the message. Codes
 * 9021002 and 9021004 each get their own text, and every other code gets the generic one.
 */
package uts.sdk.modules.uporderScan

import io.dcloud.uniapp.UniError
import io.dcloud.uts.numberEquals

open class ScanFailImpl(errCode: Number) : UniError(), ScanFail {
	override lateinit var errCode: Number
	init {
		this.errSubject = ScanErrorSubject
		this.errCode = errCode
		if (numberEquals(errCode, 9021002)) {
			this.errMsg = "相机权限被拒绝"
		} else if (numberEquals(errCode, 9021004)) {
			this.errMsg = "未获取到有效的扫码结果"
		} else {
			this.errMsg = "当前无法打开扫码页"
		}
	}
}
