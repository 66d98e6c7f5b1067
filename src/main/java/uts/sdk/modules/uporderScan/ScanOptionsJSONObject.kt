/*
 * The same option set as ScanOptions, held as a UTSJSONObject. Every field starts null.
 */
package uts.sdk.modules.uporderScan

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class ScanOptionsJSONObject : UTSJSONObject() {
	open var formats:UTSArray<String>? = null
	open var continuous:Boolean? = null
	open var pauseAfterMark:Boolean? = null
	open var hintText:String? = null
	open var emptyText:String? = null
	open var finishText:String? = null
	open var captureSnapshot:Boolean? = null
	open var vibrate:Boolean? = null
	open var smartZoom:Boolean? = null
	open var resolution:String? = null
	/**
	 * Callbacks are untyped UTSCallback values here, not the typed lambdas used in ScanOptions.
	 */
	open var success:UTSCallback? = null
	open var finish:UTSCallback? = null
	open var resume:UTSCallback? = null
	open var closed:UTSCallback? = null
	open var fail:UTSCallback? = null

}
