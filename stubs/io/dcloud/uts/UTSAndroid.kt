/*
 * Stand-in for the uni-app runtime (io.dcloud.uts), which no registry serves. It holds the members
 * that the plug-in calls, getUniActivity and onAppActivityResult, and the host's part: the host
 * app's page Activity makes itself the uni activity with setUniActivity and hands each of its
 * onActivityResult calls to dispatchActivityResult, which passes it to every registered listener.
 */
package io.dcloud.uts

import android.app.Activity
import android.content.Intent
import java.util.concurrent.CopyOnWriteArrayList

object UTSAndroid {
	private var uniActivity: Activity? = null
	private val resultListeners = CopyOnWriteArrayList<(requestCode: Int, resultCode: Int, data: Intent?) -> Unit>()

	fun getUniActivity(): Activity? = uniActivity

	fun onAppActivityResult(listener: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
		resultListeners.add(listener)
	}

	fun setUniActivity(activity: Activity?) {
		uniActivity = activity
	}

	fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		for (listener in resultListeners) listener(requestCode, resultCode, data)
	}
}
