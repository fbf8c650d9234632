/*
 * Holds the last selected option id as a one-shot event for observers.
 */
package io.parking.core.ui.format

import androidx.lifecycle.ViewModel

class OptionsViewModel : ViewModel() {
    val selected = SingleLiveEvent<Int>()

    fun select(id: Int) {
        selected.value = id
    }
}
