package io.parking.core.ui.quickpark

/**
 * Error info.
 */
data class ErrorInfo(val errorType: QuickParkState.Error.ErrorType, val errorMessage: String? = null)
