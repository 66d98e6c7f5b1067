/*
 * The JSON-object options that chooseFileByJs copies into FilePickerOptions, with the log hook
 * held as a UTSCallback.
 */
package uts.sdk.modules.filePickerUts

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class FilePickerOptionsJSONObject : UTSJSONObject() {
    open var extension: UTSArray<String>? = null
    open var count: Number? = null
    open var onLog: UTSCallback? = null
}
