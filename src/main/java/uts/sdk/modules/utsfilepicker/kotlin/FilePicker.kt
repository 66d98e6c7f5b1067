/*
 * Lets the user choose documents through the system chooser and returns the absolute paths of
 * copies made in the app cache directory. pickFiles stores the three callbacks in this singleton
 * and starts the chooser. The host Activity must forward its onActivityResult here, where results
 * are matched by request code and each picked Uri is copied through copyToTempFile. On every
 * handled result exactly one of success or cancel fires, and then the callbacks are cleared. A new
 * pickFiles call replaces any pending callbacks.
 */
package uts.sdk.modules.utsfilepicker.kotlin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import android.webkit.MimeTypeMap
import io.dcloud.uts.UTSArray
import java.io.File
import java.io.FileOutputStream

object FilePicker {
	private var successCallback: ((paths: UTSArray<String>) -> Unit)? = null
	private var cancelCallback: (() -> Unit)? = null
	private var logCallback: ((msg: String) -> Unit)? = null
	/**
	 * Results with any other request code are ignored, so the host can forward all its results
	 * unfiltered.
	 */
	private val FILE_PICK_REQUEST_CODE = 40001

	private fun logInfo(msg: String) {
		Log.i("FilePicker", msg)
		logCallback?.invoke(msg)
	}

	fun pickFiles(
		activity: Activity,
		extensions: UTSArray<String>,
		count: Number,
		onSuccess: (paths: UTSArray<String>) -> Unit,
		onCancel: () -> Unit,
		onLog: (msg: String) -> Unit,
	) {
		successCallback = onSuccess
		cancelCallback = onCancel
		logCallback = onLog

		logInfo("FilePicker: pickFiles started, extensions: ${extensions.joinToString()}, count: $count")

		val intent = Intent(Intent.ACTION_GET_CONTENT)
		if (extensions.isEmpty()) {
			intent.type = "*/*"
		} else {
			// 尝试将扩展名（如 xlsx）转换为 MIME 类型（如 application/vnd.openxmlformats...）
			// 我们可以同时添加多个 MIME 类型以确保匹配
			val mimeTypes = getMimeTypesFromExtensions(extensions.toList())
			// A single resolved type goes straight into the intent type, while several need the
			// wildcard plus EXTRA_MIME_TYPES. For example, ["pdf","xlsx"] resolves to two types.
			// Extensions with no known type are dropped, so only the resolved ones filter.
			if (mimeTypes.size == 1) {
				intent.type = mimeTypes[0]
			} else if (mimeTypes.size > 1) {
				intent.type = "*/*"
				intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
			} else {
				// 如果无法转换（比如是不规范的后缀），回退到通配符
				intent.type = "*/*"
			}
		}

		// count only toggles multi-select, so 3 allows any number of files, and the results are
		// not trimmed to it.
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, count.toInt() > 1)
		// This limits the chooser to items that can be opened as a stream, which copyToTempFile
		// reads.
		intent.addCategory(Intent.CATEGORY_OPENABLE)

		activity.startActivityForResult(
			Intent.createChooser(intent, "选择文件"),
			FILE_PICK_REQUEST_CODE
		)
	}

	fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
		if (requestCode != FILE_PICK_REQUEST_CODE) return

		if (resultCode == Activity.RESULT_OK && data != null) {
			try {
				val paths = UTSArray<String>()
				val clipData = data.clipData
				// A multi-select result arrives in clipData, and a single pick arrives in
				// data.data.
				if (clipData != null) {
					for (i in 0 until clipData.itemCount) {
						val uri = clipData.getItemAt(i).uri
						val path = copyToTempFile(activity, uri)
						if (path != null) {
							paths.add(path)
						} else {
							logInfo("FilePicker: Failed to copy file for uri: $uri")
						}
					}
				} else {
					// A single Uri that fails to copy is dropped without a log line, unlike in the
					// multi-select loop.
					data.data?.let { uri ->
						val path = copyToTempFile(activity, uri)
						path?.let { paths.add(it) }
					}
				}
				
				// A partial copy still reports success with only the copied paths, while an empty
				// list is reported as a cancel.
				if (paths.isNotEmpty()) {
					logInfo("FilePicker: onActivityResult success, paths: ${paths.joinToString()}")
					successCallback?.invoke(paths)
				} else {
					logInfo("FilePicker: onActivityResult failed, paths is empty")
					cancelCallback?.invoke()
				}
			} catch (e: Throwable) {
				// Any exception thrown while copying abandons the whole batch as a cancel,
				// including paths already copied.
				logInfo("FilePicker: pickFiles error: ${e.message}")
				cancelCallback?.invoke()
			}
		} else {
			logInfo("FilePicker: onActivityResult canceled or data is null")
			cancelCallback?.invoke()
		}
		
		// Callbacks are cleared after every result with this request code, whatever the outcome.
		clearCallbacks()
	}

	private fun copyToTempFile(activity: Activity, uri: Uri): String? {
		val contentResolver = activity.contentResolver
		// Without a display name, the file gets a timestamp name with no extension.
		val fileName = getFileNameFromUri(activity, uri) ?: "file_${System.currentTimeMillis()}"
		// 只取文件名部分，防止提供方返回的名称带目录跳出缓存目录
		val tempFile = File(activity.cacheDir, File(fileName).name)
		
		// A null stream returns null. A second pick with the same display name overwrites the
		// first copy.
		contentResolver.openInputStream(uri)?.use { input ->
			FileOutputStream(tempFile).use { output ->
				input.copyTo(output)
			}
		} ?: return null
		
		return tempFile.absolutePath
	}

	private fun getFileNameFromUri(activity: Activity, uri: Uri): String? {
        val cursor = activity.contentResolver.query(uri, null, null, null, null)
        return cursor?.use {
            if (it.moveToFirst()) {
                val index = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // Returns null when there is no row or no display-name column, and use closes the
                // cursor in every case.
                if (index != -1) it.getString(index) else null
            } else null
        }
    }

	private fun getMimeTypesFromExtensions(extensions: List<String>): List<String> {
		val mimeTypes = mutableListOf<String>()
		for (ext in extensions) {
			// Both "xlsx" and ".xlsx" are accepted, and duplicate extensions give duplicate types.
			val cleanExt = if (ext.startsWith(".")) ext.removePrefix(".") else ext
			val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(cleanExt)
			if (mime != null) {
				mimeTypes.add(mime)
			}
		}
		return mimeTypes
	}

	private fun clearCallbacks() {
		successCallback = null
		cancelCallback = null
		logCallback = null
	}
}
