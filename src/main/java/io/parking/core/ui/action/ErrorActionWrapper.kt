package io.parking.core.ui.action

import io.parking.core.ui.action.ZoneSelectViewModel.ViewState.ErrorType

/**
 * Omitted arguments leave httpErrorCode at 0 and errorMessage null.
 */
data class ErrorActionWrapper(
    val errorType: ErrorType,
    val httpErrorCode: Int = 0,
    val errorMessage: String? = null)
