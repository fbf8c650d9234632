/*
 * Payload-free action: Action always receives null, whatever data holds.
 */
package io.parking.core.ui.quickpark

import io.parking.core.ui.base.Action

data class ActionClearQuote(val data: Any? = null) : Action<Any?>(null)
