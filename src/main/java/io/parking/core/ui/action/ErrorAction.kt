/*
 * Action carrying an ErrorActionWrapper as its payload, exposed as error.
 */
package io.parking.core.ui.action

import io.parking.core.ui.base.Action

data class ErrorAction(val error: ErrorActionWrapper) : Action<ErrorActionWrapper>(error)
