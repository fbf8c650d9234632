/*
 * Builds Conductor transactions that use the same animation type, fade, vertical or horizontal,
 * for both push and pop of a controller.
 */
package io.parking.core.ui.base

import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler

abstract class TransactionFactory {

    fun fadeTransaction(controller: Controller): RouterTransaction {
        // Each builder gives push and pop separate new handler instances of the same type.
        return RouterTransaction.with(controller).apply {
            pushChangeHandler(FadeChangeHandler())
            popChangeHandler(FadeChangeHandler())
        }
    }

    /**
     * When used for a router's root, fade and vertical transactions make
     * BaseController.bindToolbar show a close icon.
     */
    fun verticalTransaction(controller: Controller): RouterTransaction {
        return RouterTransaction.with(controller).apply {
            pushChangeHandler(VerticalChangeHandler())
            popChangeHandler(VerticalChangeHandler())
        }
    }

    /**
     * When used for a router's root, this gives a back arrow in BaseController.bindToolbar unless
     * closeDeepBackClick is set.
     */
    fun horizontalTransaction(controller: Controller): RouterTransaction {
        return RouterTransaction.with(controller).apply {
            pushChangeHandler(HorizontalChangeHandler())
            popChangeHandler(HorizontalChangeHandler())
        }
    }
}
