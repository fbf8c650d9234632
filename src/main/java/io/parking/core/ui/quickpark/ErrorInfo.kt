package io.parking.core.ui.quickpark

/**
 * Error info.
 */
data class ErrorInfo(val errorType: QuickParkViewModel.ViewState.ErrorType, val serverErrorMessage: String? = null)
