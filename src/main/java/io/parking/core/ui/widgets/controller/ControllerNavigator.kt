/*
 * Helpers that push Conductor controllers with horizontal transitions in both directions.
 */
package io.parking.core.ui.widgets.controller

import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler

/** Pushes a screen onto a router with the standard horizontal change handlers. */
object ControllerNavigator {

    fun show(router: Router, controller: Controller, tag: String? = null) {
        // With a null tag the transaction is untagged, so it can't be looked up by tag later.
        router.pushController(RouterTransaction.with(controller).tag(tag).addChangeHandlers())
    }

    /** Shows [controller] when there is one; returns it, or null when nothing was shown. */
    fun navigate(router: Router, controller: Controller?): Controller? = controller?.also { show(router, it) }
}

/**
 * Push and pop each get their own HorizontalChangeHandler, so the screen slides both in and out.
 */
fun RouterTransaction.addChangeHandlers(): RouterTransaction =
        pushChangeHandler(HorizontalChangeHandler()).popChangeHandler(HorizontalChangeHandler())
