package io.parking.core.ui.action

import android.os.Bundle
import com.google.android.material.bottomsheet.BottomSheetDialog
import io.parking.core.analytics.AnalyticsLogger
import io.parking.core.ui.format.BottomSheetBuilder
import io.parking.core.ui.widgets.LoaderBar

/*
 * Members of other classes in the call forms the create-session screen uses.
 */

fun AnalyticsLogger.log(eventName: String, bundle: Bundle? = null) = logEvent(eventName, bundle)

fun LoaderBar.start() = startAnimation()

fun LoaderBar.stop() = markRestartPending()

fun BottomSheetBuilder.setTitle(title: String) {
    this.title = title
}

fun BottomSheetBuilder.setMessage(message: String) {
    this.message = message
}

fun BottomSheetBuilder.setItems(items: List<String>) {
    this.items = items
}

fun BottomSheetBuilder.setOnItemSelected(onItemSelected: (BottomSheetDialog, Int) -> Unit) {
    this.onItemSelected = onItemSelected
}

fun BottomSheetBuilder.build() = create()
