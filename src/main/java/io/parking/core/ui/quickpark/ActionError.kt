/*
 * Passes a possibly null ErrorInfo to Action as its payload.
 */
package io.parking.core.ui.quickpark

import io.parking.core.ui.base.Action

data class ActionError(val errorType: ErrorInfo?): Action<ErrorInfo?>(errorType)
