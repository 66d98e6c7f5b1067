/*
 * Typed options for one scan call: formats, display texts, capture settings and callbacks for hit,
 * finish, resume, close and failure. Every constructor parameter defaults to null and is copied
 * unchanged into its property in init. A null property therefore means the caller left that option
 * unset.
 */
package uts.sdk.modules.uporderScan

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class ScanOptions(
	formats : UTSArray<String>? = null,
	continuous : Boolean? = null,
	pauseAfterMark : Boolean? = null,
	hintText : String? = null,
	emptyText : String? = null,
	finishText : String? = null,
	captureSnapshot : Boolean? = null,
	vibrate : Boolean? = null,
	smartZoom : Boolean? = null,
	resolution : String? = null,
	success : ((hit : ScanHit) -> Unit)? = null,
	finish : (() -> Unit)? = null,
	resume : (() -> Unit)? = null,
	closed : ((reason : String) -> Unit)? = null,
	fail : ((error: ScanFail) -> Unit)? = null
 ) : UTSObject() {
	/**
	 * These properties start null; init assigns each from the constructor parameter of the same
	 * name. Adding an option needs the parameter, the property and the assignment
	 * together.
	 */
	open var formats : UTSArray<String>? = null
	open var continuous : Boolean? = null
	open var pauseAfterMark : Boolean? = null
	open var hintText : String? = null
	open var emptyText : String? = null
	open var finishText : String? = null
	open var captureSnapshot : Boolean? = null
	open var vibrate : Boolean? = null
	open var smartZoom : Boolean? = null
	open var resolution : String? = null
	open var success : ((hit : ScanHit) -> Unit)? = null
	open var finish : (() -> Unit)? = null
	open var resume : (() -> Unit)? = null
	open var closed : ((reason : String) -> Unit)? = null
	open var fail : ((error: ScanFail) -> Unit)? = null

	init{
		this.formats = formats
		this.continuous = continuous
		this.pauseAfterMark = pauseAfterMark
		this.hintText = hintText
		this.emptyText = emptyText
		this.finishText = finishText
		this.captureSnapshot = captureSnapshot
		this.vibrate = vibrate
		this.smartZoom = smartZoom
		this.resolution = resolution
		this.success = success
		this.finish = finish
		this.resume = resume
		this.closed = closed
		this.fail = fail
	}
}
