/*
 * Options that chooseFile reads: an optional extension list, a file count and a log callback.
 */
package uts.sdk.modules.filePickerUts

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class FilePickerOptions(
    open var extension: UTSArray<String>? = null,
    open var count: Number? = null,
    open var onLog: ((msg: String) -> Unit)? = null
) : UTSObject()
