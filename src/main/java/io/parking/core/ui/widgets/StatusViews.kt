/*
 * Builds its children in code: a spinner, an icon, a message and a retry button, stacked in a
 * centered vertical layout. setState decides which of them show. setMessage supplies the text and
 * icon that ERROR and EMPTY display, and retry calls the handler given to setRefreshHandler. The
 * state starts as SUCCESS_LOAD, with every child hidden.
 */
package io.parking.core.ui.widgets

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.passportparking.mobile.buffaloroam.R

/**
 * The state of a list's content in place of the list: a spinner while loading, a message with a
 * retry button on error, a message when empty, nothing once loaded.
 */
class StatusViews @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    enum class State { LOADING, ERROR, SUCCESS_LOAD, EMPTY }

    interface RefreshHandler {
        fun onRefresh()
    }

    var currentState: State = State.SUCCESS_LOAD
        private set

    private var refreshHandler: RefreshHandler? = null
    private val progress = ProgressBar(context)
    private val icon = ImageView(context)
    private val message = TextView(context).apply { gravity = Gravity.CENTER }
    private val retry = Button(context).apply {
        setText(R.string.status_retry)
        // The handler is read at tap time, so setting or clearing it later takes effect; with none
        // set, the tap does nothing.
        setOnClickListener { refreshHandler?.onRefresh() }
    }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        listOf(progress, icon, message, retry).forEach { addView(it) }
        setState(State.SUCCESS_LOAD)
    }

    fun setRefreshHandler(handler: RefreshHandler?) {
        refreshHandler = handler
    }

    fun setMessage(text: String?, drawable: Drawable?) {
        message.text = text
        icon.setImageDrawable(drawable)
    }

    fun setState(state: State) {
        currentState = state
        // The default empty text fills in only when no message is set. A message set earlier, even
        // one left over from ERROR, stays as the EMPTY text.
        if (state == State.EMPTY && message.text.isNullOrEmpty()) message.setText(R.string.status_empty)
        progress.visibility = if (state == State.LOADING) View.VISIBLE else View.GONE
        val showMessage = state == State.ERROR || state == State.EMPTY
        message.visibility = if (showMessage) View.VISIBLE else View.GONE
        // The icon shows only alongside the message and only with a drawable; a drawable changed
        // by setMessage takes effect on the next setState.
        icon.visibility = if (showMessage && icon.drawable != null) View.VISIBLE else View.GONE
        retry.visibility = if (state == State.ERROR) View.VISIBLE else View.GONE
    }
}
