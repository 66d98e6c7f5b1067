/*
 * A page of the host app (a uni-app app, which no registry serves): it makes itself the uni
 * activity of the runtime stand-in and hands each of its activity results on to it, which is all
 * the plug-in needs of its host.
 */
package example

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import io.dcloud.uts.UTSAndroid

class HostActivity : Activity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		UTSAndroid.setUniActivity(this)
	}

	@Deprecated("Deprecated in Java")
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		UTSAndroid.dispatchActivityResult(requestCode, resultCode, data)
	}
}
