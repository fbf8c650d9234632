package io.parking.core.ui.action

import io.parking.core.ui.base.Action

/**
 * The wrapper is non-null and serves as both field and payload.
 */
data class ActionError(val errorWrapper: ErrorActionWrapper) : Action<ErrorActionWrapper>(errorWrapper)
