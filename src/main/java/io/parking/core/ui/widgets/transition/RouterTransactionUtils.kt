package io.parking.core.ui.widgets.transition

import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler

object RouterTransactionUtils {
    /** Gives [transaction] sideways push and pop animations, or vertical ones when not [horizontal]. */
    @JvmStatic
    fun applyTransitions(transaction: RouterTransaction, horizontal: Boolean): RouterTransaction =
        if (horizontal) {
            transaction.pushChangeHandler(HorizontalChangeHandler()).popChangeHandler(HorizontalChangeHandler())
        } else {
            transaction.pushChangeHandler(VerticalChangeHandler()).popChangeHandler(VerticalChangeHandler())
        }
}
