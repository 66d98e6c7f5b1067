/*
 * Scan error type: an IUniError whose errCode is a mutable Number.
 */
package uts.sdk.modules.uporderScan

import io.dcloud.uniapp.IUniError

interface ScanFail : IUniError {
	override var errCode: Number
}
