package io.parking.core.ui.action

import io.parking.core.ui.action.ZoneSelectViewModel.ViewState.ErrorType

/**
 * Omitted arguments leave statusCode at 0 and message null.
 */
data class ErrorActionWrapper(
    val type: ErrorType,
    val statusCode: Int = 0,
    val message: String? = null)
