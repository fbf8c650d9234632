/*
 * Carries an untyped resource, which AppReducer stores as the receiptRequest event.
 */
package io.parking.core.ui.actions

import io.parking.core.data.Resource
import io.parking.core.ui.base.Action

data class ActionReceiptRequest(val resource: Resource<Any>?) : Action<Resource<Any>>(resource)
