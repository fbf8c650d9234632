/*
 * Helpers that the parking screens share. They turn sessions and line items into display text:
 * cost, weekday, a remaining-time or duration phrase and a fee label. Others bind one history
 * row's views from a Session and sort sessions into active and expired. The rest cover view
 * visibility, Rx click throttling and disposal, app-bar dragging, scene transitions and building
 * Epoxy models inline.
 */
package io.parking.core.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.TransitionRes
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.transition.Scene
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import androidx.transition.TransitionManager
import com.airbnb.epoxy.EpoxyController
import com.airbnb.epoxy.EpoxyRecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.jakewharton.rxbinding2.view.clicks
import com.passportparking.mobile.buffaloroam.R
import io.reactivex.subjects.PublishSubject
import io.parking.core.ViewIds
import io.parking.core.data.lineitem.LineItem
import io.parking.core.data.session.Session
import io.parking.core.ui.actions.vehicle.details.Action
import io.parking.core.ui.format.currentLocale
import io.parking.core.ui.format.formatCurrencyInLocale
import io.parking.core.ui.format.formatTimeOfDayOrDefault
import io.parking.core.utils.NtpClock
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.format.TextStyle

/**
 * Builds a readable dump of a Bundle for logging: the message, then one "key: value" line per key
 * inside braces. Values are read with Bundle.get, so they appear as their toString().
 */
fun dumpBundle(message: String, bundle: Bundle): String {
    var dumpString = "$message: \n{"
    bundle.keySet().forEach { key ->
        dumpString += "\n$key: ${bundle[key]} "
    }
    return "$dumpString\n}"
}

/**
 * Maps a line item's type code to a localized fee label. Any type not listed, including a new
 * server value, falls back to the generic "other" fee text.
 */
fun LineItem.displayValue(context: Context) =
    when (type) {
        "convenience" -> context.getString(R.string.fee_convenience)
        "validation" -> context.getString(R.string.fee_validation)
        "fee" -> context.getString(R.string.fee_parking)
        "sms" -> context.getString(R.string.fee_sms)
        "tax" -> context.getString(R.string.fee_tax)
        "surcharge" -> context.getString(R.string.fee_surcharge)
        "original" -> context.getString(R.string.fee_original)
        else -> context.getString(R.string.fee_other)
    }

/**
 * Formats the session's total in its own currency, using the given language and country to pick
 * the locale.
 */
fun Session.getCost(language: String, country: String) : String =
    formatCurrencyInLocale(total, currency, language, country)

@SuppressLint("StringFormatInvalid")
fun OffsetDateTime.getDestructuredDuration(context: Context, to: OffsetDateTime): String {
    val resources = context.resources
    val endSeconds = to.toEpochSecond()
    val startSeconds = this.toEpochSecond()
    val differenceSeconds = Math.abs(endSeconds - startSeconds)

    val SECONDS_IN_MINUTE = TimeUnit.MINUTES.toSeconds(1)
    val MINUTES_IN_HOUR = TimeUnit.HOURS.toMinutes(1)
    val HOURS_IN_DAY = TimeUnit.DAYS.toHours(1)

    val totalMinutes = differenceSeconds / SECONDS_IN_MINUTE
    val totalHours = totalMinutes / MINUTES_IN_HOUR
    val totalDays = totalHours / HOURS_IN_DAY

    // Both remainders use 60, so minutes runs 0..59, hours 0..23 and seconds 0..59.
    val minutes = (totalMinutes % SECONDS_IN_MINUTE)
    val hours = (totalHours % HOURS_IN_DAY)
    val seconds = (differenceSeconds % SECONDS_IN_MINUTE)

    // The count only selects the plural form (for example singular or plural unit label). The
    // number itself is passed separately to the format strings below.
    val timeUnit = { amount: Long, typeRes: Int ->
        resources.getQuantityString(typeRes, amount.toInt())
    }

    val hrStr = timeUnit(hours, R.plurals.hrStrShort)
    val minuteStr = timeUnit(minutes, R.plurals.minuteStrShort)
    val secStr = timeUnit(seconds, R.plurals.secStrShort)

    return when {
        // A gap of a whole day or more shows the calendar date of `to` instead of a duration, with
        // the month name in the app's locale.
        totalDays > 0 -> {
            val month = to.month.getDisplayName(TextStyle.SHORT, currentLocale(context))
            resources.getString(R.string.time_left_month_day_short, month.capitalize(), to.dayOfMonth)
        }
        hours in 1..24 -> resources.getString(R.string.time_left_hrs_mins_short, hours, hrStr, minutes, minuteStr)
        minutes in 10..59 -> resources.getString(R.string.time_left_mins_short, minutes, minuteStr)
        minutes in 1..9 -> resources.getString(R.string.time_left_mins_secs_short, minutes, minuteStr, seconds, secStr)
        else -> resources.getString(R.string.time_left_secs_short, seconds, secStr)
    }
}

@SuppressLint("StringFormatInvalid")
fun OffsetDateTime.getDestructuredDurationString(context: Context, to: OffsetDateTime): String {
    val resources = context.resources
    val endSeconds = to.toEpochSecond()
    val startSeconds = this.toEpochSecond()
    val differenceSeconds = Math.abs(endSeconds - startSeconds)

    val SECONDS_IN_MINUTE = TimeUnit.MINUTES.toSeconds(1)
    val MINUTES_IN_HOUR = TimeUnit.HOURS.toMinutes(1)
    val HOURS_IN_DAY = TimeUnit.DAYS.toHours(1)

    val totalMinutes = differenceSeconds / SECONDS_IN_MINUTE
    val totalHours = totalMinutes / MINUTES_IN_HOUR
    val totalDays = totalHours / HOURS_IN_DAY

    val minutes = (totalMinutes % SECONDS_IN_MINUTE)
    val hours = (totalHours % HOURS_IN_DAY)
    val seconds = (differenceSeconds % SECONDS_IN_MINUTE)

    val timeUnit = { amount: Long, typeRes: Int ->
        resources.getQuantityString(typeRes, amount.toInt())
    }

    val hrStr = timeUnit(hours, R.plurals.hrStr)
    val minuteStr = timeUnit(minutes, R.plurals.minuteStr)
    val secStr = timeUnit(seconds, R.plurals.secStr)

    return when {
        totalDays > 0 -> {
            val month = to.month.getDisplayName(TextStyle.SHORT, currentLocale(context))
            resources.getString(R.string.time_left_month_day, month.capitalize(), to.dayOfMonth)
        }
        hours in 1..24 -> resources.getString(R.string.time_left_hrs_mins, hours, hrStr, minutes, minuteStr)
        minutes in 10..59 -> resources.getString(R.string.time_left_mins, minutes, minuteStr)
        minutes in 1..9 -> resources.getString(R.string.time_left_mins_secs, minutes, minuteStr, seconds, secStr)
        else -> resources.getString(R.string.time_left_secs, seconds, secStr)
    }
}

/**
 * Short weekday name of the session's start, such as a three-letter day, in the app's locale and
 * upper-cased.
 */
fun Session.getWeekday(context: Context) : String =
        this.startTime.dayOfWeek.getDisplayName(TextStyle.SHORT, currentLocale(context)).toUpperCase()

/**
 * A session is active only while its end time is strictly after NtpClock's current time. A session
 * ending exactly now counts as inactive.
 */
fun Session.isActive(): Boolean =
        this.endTime > NtpClock.instance.getCurrentTime()

/**
 * Lets callers write `disposables += maybeNull` without a check, because a null disposable is
 * silently ignored.
 */
operator fun CompositeDisposable.plusAssign(disposable: Disposable?) {
    disposable?.let { this.add(it) }
}

/**
 * Inserts all elements at the front, keeping their order. Example: [3,4] with [1,2] becomes
 * [1,2,3,4].
 */
fun <T> MutableList<T>.prependAll(elements : List<T>) {
    this.addAll(0, elements)
}

/**
 * The \s class removes spaces, tabs and line breaks anywhere in the string, not just at the ends.
 */
fun String.removeWhiteSpace(): String {
    return this.replace("\\s".toRegex(), "")
}

/**
 * Replaces any existing behavior with a fresh one whose drag callback returns the fixed flag. The
 * `as` cast throws ClassCastException if the app bar is not a child of a CoordinatorLayout.
 */
fun AppBarLayout.setAppBarDragging(draggable: Boolean) {
    // Set the behavior of the COORDINATOR and not the appBar
    val params = this.layoutParams as CoordinatorLayout.LayoutParams
    val behavior = AppBarLayout.Behavior()
    behavior.setDragCallback(object : AppBarLayout.Behavior.DragCallback() {
        override fun canDrag(appBarLayout: AppBarLayout): Boolean = draggable
    })
    params.behavior = behavior
}

fun View.setGone() {
    // Skips the assignment when the view is already gone.
    if (visibility != View.GONE) {
        visibility = View.GONE
    }
}

fun View.setVisible() {
    if (visibility != View.VISIBLE) {
        visibility = View.VISIBLE
    }
}

/**
 * Fills one history row from a session. Location text depends on showZoneAddress: for "space" or
 * "single" zones it shows the space number, for other zones the zone's street address. Otherwise
 * it shows the location phrase with the zone number.
 */
fun bindHistoryItem(itemView: View, data: Session, language: String, country: String, locationPhrase: String, showUnderline: Boolean, relay: PublishSubject<Action.Event>?, showZoneAddress: Boolean) {

    itemView.findViewById<TextView>(ViewIds.listItemCost).text = data.getCost(language,country)
    itemView.findViewById<TextView>(ViewIds.historyListWeekDay).text = data.getWeekday(itemView.context)
    itemView.findViewById<TextView>(ViewIds.startTime).text = data.startTime.formatTimeOfDayOrDefault(itemView.context)
    itemView.findViewById<TextView>(ViewIds.historyListMonthDayNumber).text = data.startTime.dayOfMonth.toString()
    if (showZoneAddress) {
        itemView.findViewById<TextView>(ViewIds.zoneNumber).text = if (data.zone.type=="space" || data.zone.type=="single") {
            itemView.context.getString(R.string.space_number, data.space?.number)
        } else {
            data.zone.location.address
        }
    } else {
        itemView.findViewById<TextView>(ViewIds.zoneNumber).text = itemView.context.getString(R.string.location_type_zone_number, locationPhrase, data.zone.number)
    }

    // This only hides the underline; nothing here sets it back to visible.
    if (!showUnderline) {
        itemView.findViewById<View>(ViewIds.underline).visibility = View.GONE
    }

    // With a relay, tapping the row emits ROW_TAP carrying the session id. With none, no click
    // listener is set.
    if (relay != null) {
        itemView.findViewById<LinearLayout>(ViewIds.rowContainer).setOnClickListener { relay.onNext( Action.Event(Action.Type.ROW_TAP, data.id)) }
    }
}

// Active sessions first, then the expired ones
fun MutableList<Session>.sortActiveSessions(index : Int) : List<Session> {
    // Uses the device clock via OffsetDateTime.now(), not NtpClock as isActive does. A session
    // ending exactly now lands in the expired group.
    val now = OffsetDateTime.now().toEpochSecond()
    // Active sessions are ordered by soonest end first. Expired ones are ordered by most recent
    // end first, and the expired group follows the active group.
    val active =  this.filter { it.endTime.toEpochSecond() - now > 0L }.sortedWith(Comparator<Session> { session1, session2 -> session1.endTime.compareTo(session2.endTime) })
    val inactive =  this.filter { it.endTime.toEpochSecond() - now <= 0L }.sortedWith(Comparator<Session> { session1, session2 -> session2.endTime.compareTo(session1.endTime) })
    return active + inactive
}

/**
 * throttleFirst emits the first click and drops any further clicks for windowDuration
 * milliseconds, by default one second.
 */
fun View.throttledClicks(windowDuration: Long = 1000L) : Observable<Unit> =
        this.clicks()
                .throttleFirst(windowDuration, TimeUnit.MILLISECONDS)


/**
 * Treats both empty text and the literal text "null" as no value.
 */
fun Editable.toStringOrNull(): String? {
    val text = this.toString()
    return when {
        text.isEmpty() -> null
        text == "null" -> null
        else -> text
    }
}

inline fun Scene.transition(activity: Activity?, @TransitionRes transitionId: Int?, listener: Transition.TransitionListener? = null) {
    // With a null activity nothing happens, not even enter().
    activity?.let { act ->
        if (transitionId == null) {
            // A null transitionId skips inflation and calls enter() instead.
            this.enter()
        } else {
            // Inflates the transition resource and attaches the optional listener before
            // TransitionManager.go, so the listener sees the transition's start.
            val inflater: TransitionInflater = TransitionInflater.from(act)
            val transition: Transition = inflater.inflateTransition(transitionId)
            listener?.let { transition.addListener(it) }
            TransitionManager.go(this, transition)
        }
    }
}

/**
 * Each call creates a new anonymous EpoxyController, attaches it and builds at once. The callback
 * runs with that controller as receiver, so model builders inside it add to this controller.
 * crossinline is required because the lambda is invoked from within the object.
 */
inline fun EpoxyRecyclerView.withModels(crossinline buildModelsCallback: EpoxyController.() -> Unit) {
    setControllerAndBuildModels(object : EpoxyController() {
        override fun buildModels() {
            buildModelsCallback()
        }
    })
}
