/*
 * The value passed to onSuccess; chooseFile always builds it with success true and the picked
 * paths.
 */
package uts.sdk.modules.filePickerUts

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class FilePickerResult(
    @JsonNotNull
    open var success: Boolean = false,

    @JsonNotNull
    open var paths: UTSArray<String>
) : UTSObject()
