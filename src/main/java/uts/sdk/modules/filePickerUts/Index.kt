/*
 * These functions expose the file picker to native and JS callers. At load, runBlock1 registers an
 * activity-result listener that passes each result to FilePicker.onActivityResult. chooseFile
 * fills in defaults and turns FilePicker's three callbacks into success, cancel and log hooks.
 * chooseFileByJs converts the JS options and callbacks, then delegates to chooseFile.
 */
package uts.sdk.modules.filePickerUts

import android.content.Intent

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback

import uts.sdk.modules.utsfilepicker.kotlin.FilePicker

// Forwards activity results to the file picker
val runBlock1: Unit = run {
    UTSAndroid.onAppActivityResult { requestCode: Int, resultCode: Int, data: Intent? ->
        val activity = UTSAndroid.getUniActivity()
        // A result that arrives while there is no current activity is dropped and not forwarded.
        if (activity != null) {
            FilePicker.onActivityResult(activity, requestCode, resultCode, data)
        }
    }
    Unit
}

fun chooseFile(
    options: FilePickerOptions,
    onSuccess: (data: FilePickerResult) -> Unit,
    onCancel: () -> Unit
) {
    val currentActivity = UTSAndroid.getUniActivity()
    // With no activity to launch from, the call ends as a cancel and FilePicker is never called.
    if (currentActivity == null) {
        onCancel()
        return
    }
    // A null extension becomes an empty array, and a null count becomes 1.
    FilePicker.pickFiles(
        currentActivity,
        options.extension ?: UTSArray(),
        options.count ?: 1,
        { paths ->
            onSuccess(FilePickerResult(true, paths))
        },
        {
            onCancel()
        },
        { msg ->
            val log = options.onLog
            // Messages are discarded when the caller gave no onLog.
            if (log != null) {
                log(msg)
            }
        }
    )
}

@Suppress("UNCHECKED_CAST")
fun chooseFileByJs(
    options: FilePickerOptionsJSONObject,
    onSuccess: UTSCallback,
    onCancel: UTSCallback
) {
    // Reuse the cached native wrapper of each JS callback, creating it on first use
    val successFn = if (onSuccess.fnJS != null) {
        onSuccess.fnJS
    } else {
        onSuccess.fnJS = fun(result: FilePickerResult) {
            onSuccess.invoke(result)
        }
        onSuccess.fnJS
    }
    val cancelFn = if (onCancel.fnJS != null) {
        onCancel.fnJS
    } else {
        onCancel.fnJS = fun() {
            onCancel.invoke()
        }
        onCancel.fnJS
    }
    chooseFile(
        options = FilePickerOptions(
            extension = options.extension,
            count = options.count,
            onLog = (fun(msg: String) {
                // The JS log callback is read each time a message arrives, so a null callback just
                // skips that message.
                options.onLog?.invoke(msg)
            })
        ),
        onSuccess = successFn as (result: FilePickerResult) -> Unit,
        onCancel = cancelFn as () -> Unit
    )
}
