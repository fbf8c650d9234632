// Stand-in for the Helpshift SDK's Support (com.helpshift.support, not served): the rate-app alert,
// a plain dialog over the current activity (see com.helpshift.Core.install) whose answer goes to
// the listener: 0 rate now (the store page is opened), 1 send feedback, 2 no thanks or dismissed,
// 3 the alert could not be shown (no store URL or no activity); and the support conversation, a
// dialog where the user writes to support (the messages sent are kept in [Support.messages]).
package com.helpshift.support

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import com.helpshift.Core

object Support {
  private const val SUCCESS = 0
  private const val FEEDBACK = 1
  private const val CLOSE = 2
  private const val FAIL = 3

  @JvmStatic
  fun showAlertToRateApp(url: String?, listener: AlertToRateAppListener?) {
    val activity = Core.currentActivity()
    if (url.isNullOrBlank() || activity == null) {
      listener?.onAction(FAIL)
      return
    }
    AlertDialog.Builder(activity)
        .setTitle("Enjoying the app?")
        .setMessage("Would you take a moment to rate it?")
        .setPositiveButton("Rate now") { _, _ ->
          try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
          } catch (noStore: ActivityNotFoundException) {
          }
          listener?.onAction(SUCCESS)
        }
        .setNeutralButton("Send feedback") { _, _ -> listener?.onAction(FEEDBACK) }
        .setNegativeButton("No thanks") { _, _ -> listener?.onAction(CLOSE) }
        .setOnCancelListener { listener?.onAction(CLOSE) }
        .show()
  }

  /** The messages sent to support, with the identifier of the signed-in user who sent each. */
  val messages = mutableListOf<Pair<String?, String>>()

  @JvmStatic
  fun showConversation(activity: Activity) {
    val input = EditText(activity)
    AlertDialog.Builder(activity)
        .setTitle("Contact us")
        .setView(input)
        .setPositiveButton("Send") { _, _ ->
          input.text.toString().trim().takeIf { it.isNotEmpty() }?.let { messages += Core.user?.identifier to it }
        }
        .setNegativeButton("Cancel", null)
        .show()
  }
}
