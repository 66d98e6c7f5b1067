/*
 * Process-wide mailbox of commands for a scan screen. Each command stores its payload, then
 * increments its own counter. A reader detects a new command by comparing that counter with the
 * last value it saw.
 */
package uts.sdk.modules.uporderScan

import kotlin.jvm.JvmStatic

object ScanCommandBus {

  @JvmStatic
  @Volatile
  var panelJson: String = ""
    private set

  @JvmStatic
  @Volatile
  var panelVersion: Int = 0
    private set

  @JvmStatic
  @Volatile
  var resumeVersion: Int = 0
    private set

  @JvmStatic
  @Volatile
  var closeVersion: Int = 0
    private set

  @JvmStatic
  @Volatile
  var toastMessage: String = ""
    private set

  @JvmStatic
  @Volatile
  var toastVersion: Int = 0
    private set

  @JvmStatic
  @Volatile
  var feedbackOk: Boolean = false
    private set

  @JvmStatic
  @Volatile
  var feedbackVersion: Int = 0
    private set

  @JvmStatic
  fun setPanel (json: String): Unit {
    // The payload is written before the version, so a reader that sees the new version finds its
    // payload already set.
    panelJson = json;
    panelVersion++;
  }

  @JvmStatic
  fun requestResume (): Unit {
    resumeVersion++;
  }

  @JvmStatic
  fun requestClose (): Unit {
    closeVersion++;
  }

  @JvmStatic
  fun requestToast (message: String): Unit {
    toastMessage = message;
    toastVersion++;
  }

  @JvmStatic
  fun requestFeedback (ok: Boolean): Unit {
    feedbackOk = ok;
    feedbackVersion++;
  }

  @JvmStatic
  fun reset (): Unit {
    // Every counter still advances, so a watcher sees a change on each channel, now with emptied
    // payloads.
    panelJson = "";
    panelVersion++;
    resumeVersion++;
    closeVersion++;
    toastMessage = "";
    toastVersion++;
    feedbackOk = false;
    feedbackVersion++;
  }

}
