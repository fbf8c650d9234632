/*
 * Re-exposes helpers from this package with the Context or the date as receiver, each passing its
 * arguments on unchanged and in the same order.
 */
package io.parking.core.ui.format

import android.content.Context
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import java.util.Locale

/*
 * The formatting and bottom sheet helpers of this package in the receiver forms the screens call
 * them in.
 */

fun OffsetDateTime.formatDayAndTime(context: Context, zoneId: ZoneId) = formatDayAndTime(this, context, zoneId)

/**
 * The duration is in minutes, as formatDuration(context, duration) expects.
 */
fun Context.formatDuration(duration: Long) = formatDuration(this, duration)

fun Context.formatEndTime(locale: Locale, duration: Long, startTime: OffsetDateTime, timeZoneId: String?) =
    formatEndTime(this, locale, duration, startTime, timeZoneId)

fun Context.createBottomSheet(init: BottomSheetBuilder.() -> Unit) = createBottomSheet(this, init)
