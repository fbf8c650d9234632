package io.parking.core.ui.widgets.numberpad

/**
 * Handles the keys of a [NumberPad]: digits and delete go to the overridable handlers, enter to
 * the [listener].
 */
open class NumberPadController(numberPad: NumberPad, private val listener: Listener?, enabled: Boolean) {

    init {
        numberPad.isEnabled = enabled
        numberPad.onKey = { key ->
            when (key) {
                NumberPad.DELETE -> onDeleteClicked()
                NumberPad.ENTER -> listener?.onEnterClicked()
                else -> onNumberClicked(key)
            }
        }
    }

    open fun onNumberClicked(number: Int) {}

    open fun onDeleteClicked() {}

    interface Listener {
        fun onEnterClicked()
    }
}
