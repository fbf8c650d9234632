/*
 * A screen that shows one message, stored in its args, in the basic alert layout. create puts the
 * text under the "message" key, and the view reads it back from args each time it is created. The
 * text therefore survives Conductor rebuilding the controller from its bundle.
 */
package io.parking.core.ui.widgets.controller

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.ui.base.BaseController

/** A screen that shows one message (AppNavigator.openMessageScreen). */
class MessageController(args: Bundle) : BaseController(args) {

    companion object {
        fun create(message: String?) = MessageController(Bundle().apply { putString("message", message) })
    }

    override val screenName = "message"

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_basic_alert, container, false).apply {
            // A null message leaves the body empty.
            findViewById<TextView>(R.id.bodyTextView).text = args.getString("message")
        }
}
