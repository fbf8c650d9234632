package io.parking.core.ui.format

import android.content.Context

// Builds a sheet without the title/body header layout.
fun createBottomSheet(
    context: Context,
    init: BottomSheetBuilder.() -> Unit
) = BottomSheetBuilder(context)
    .apply { layoutRes = null }
    .apply(init).create()

/**
 * Keeps the default header layout, so title and message are shown unless init sets layoutRes to
 * null.
 */
fun createBottomSheetPlain(
    context: Context,
    init: BottomSheetBuilder.() -> Unit
) = BottomSheetBuilder(context).apply(init).create()
