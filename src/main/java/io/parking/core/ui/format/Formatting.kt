/*
 * Collects display helpers for the parking screens: input checks, rounding, bolding a search
 * match, distances in metric or imperial units, parking durations and end times, currency, and
 * zoned dates and times. The time helpers convert an OffsetDateTime to a given zone, the device
 * zone when none is given, and add the zone name when that zone's offset differs from the
 * device's. The distance helpers share roundTo and switch to the smaller unit below a tenth of a
 * kilometre or mile.
 */
package io.parking.core.ui.format

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.format.DateFormat
import android.text.style.StyleSpan
import android.util.Patterns
import com.passportparking.mobile.buffaloroam.R
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import kotlin.math.round
import kotlin.math.roundToInt
import org.threeten.bp.Duration
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter

/**
 * ASCII letters and digits only.
 */
fun isAlphanumeric(code: String): Boolean {
  // The anchors require the whole string to match, so "ab-1" fails.
  val pattern = "^[a-zA-Z0-9]+\$".toRegex()

  return code.isNotEmpty() && pattern.matches(code)
}

/**
 * Rounds half to even, so 12.5 becomes 12; 1.26.roundTo(1) gives 1.3. Zero or negative decimals
 * leave the multiplier at 1.
 */
fun Double.roundTo(decimals: Int): Double {
  var multiplier = 1.0
  repeat(decimals) { multiplier *= 10 }

  return round(this * multiplier) / multiplier
}

fun CharSequence?.isValidEmail(): Boolean {
  // A null receiver gives false rather than an error.
  return this != null && Patterns.EMAIL_ADDRESS.matcher(this).matches()
}

fun highlightMatch(source: String, matched: String): SpannableStringBuilder {
  return SpannableStringBuilder(source).apply {
    if (matched.isNotBlank()) {
      // Only the first case-insensitive match is bolded; a blank query leaves the text unstyled.
      val startIndex = source.indexOf(matched, ignoreCase = true)
      // For example, "Main Street" searched for "street" starts at 5, and the bold span runs to
      // 11, covering the whole word.
      val endIndex = startIndex + matched.length

      if (startIndex >= 0 && endIndex - 1 >= startIndex) {
        setSpan(StyleSpan(Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
      }
    }
  }
}

fun formatEndTime(
  context: Context,
  locale: Locale,
  duration: Long,
  startTime: OffsetDateTime,
  timeZoneId: String?
): String {

  // A null id means the device zone; ZoneId.of throws on an unknown id.
  val timeZone = timeZoneId?.let { ZoneId.of(timeZoneId) } ?: ZoneId.systemDefault()

  // The duration is in minutes, so 90 moves the end an hour and a half past the start.
  val expiryTime = startTime.plusMinutes(duration)
  return formatTimeOfDay(expiryTime, context, timeZone, showTimezoneIfDifferent = true)
}

/**
 * Truncated whole kilometres, including 0, take the first branch, so 2000f gives "2.0 km". Under
 * 100 m shows metres, e.g. 50f gives "50 m"; 1260f gives "1.3 km".
 */
fun formatDistanceMetric(meters: Float): String {
  return if (meters.toInt() % 1000 == 0) {
    "${(meters / 1000).toDouble().roundTo(1)} km"
  } else {
    val kilometers = (meters / 1000).toDouble()
    val rounded = kilometers.roundTo(1)
    // The unit is chosen from the unrounded value, so 99f stays "99 m" while 100f shows as "0.1
    // km".
    if (kilometers < 0.1) "${meters.roundToInt()} m" else "$rounded km"
  }
}

fun formatDistanceImperial(meters: Float): String {
  // Truncated whole miles, including 0, give an integer "mi". Under a tenth of a mile shows feet,
  // e.g. 100f gives "328 ft".
  val feet = meters * 3.281

  return if (feet.toInt() % 5280 == 0) {
    "${(feet / 5280).toInt()} mi"
  } else {
    // For example, 1609f is 5279.1 ft, just short of a whole mile, so it takes this branch, and
    // roundTo turns 0.9998 into "1.0 mi".
    val miles = feet / 5280
    val rounded = miles.roundTo(1)
    if (miles < 0.1) "${feet.roundToInt()} ft" else "$rounded mi"
  }
}

/**
 * Duration is in minutes; 125 gives "2 hr 5 min", and under an hour shows minutes only.
 */
fun formatDuration(context: Context, duration: Long): String {
  val hours = duration / 60
  val minutes = duration % 60
  // For example, 60 gives "1 hr 0 min"; the minutes are shown even when they are zero.
  val display = if (hours <= 0) {
    "$minutes min"
  } else {
    "$hours hr $minutes min"
  }

  return context.resources!!.getString(R.string.park_duration_for, display)
}

fun buildParkingLabels(
  context: Context,
  duration: Long,
  startTime: OffsetDateTime,
  timeZoneId: String?,
): Pair<String, String> {

  val timeZone = timeZoneId?.let { ZoneId.of(timeZoneId) } ?: ZoneId.systemDefault()

  // At least one day (1440 minutes) shows the end date instead of a duration.
  val label = if (duration >= Duration.ofDays(1).toMinutes()) {
    // The end time is written as an ISO string so formatZonedDate can parse it back with its
    // offset.
    val endTimeString = DateTimeFormatter.ISO_OFFSET_DATE_TIME
      .format(startTime.plusMinutes(duration))

    // Only the month and day are shown, read in the target zone, so the date can differ from the
    // date at the start time's own offset.
    context.getString(R.string.park_until, formatZonedDate("MMM d", endTimeString, timeZone))
  } else {
    formatDuration(context, duration)
  }

  val expiryTime = startTime.plusMinutes(duration)
  val expiry = formatTimeOfDay(expiryTime, context, timeZone, showTimezoneIfDifferent = true)

  // The first value is the length or end-date label; the second is the end time of day.
  return label to expiry
}

fun formatTimeOfDay(date: OffsetDateTime, context: Context, zoneId: ZoneId = ZoneId.systemDefault(), showTimezoneIfDifferent: Boolean = false): String {
  // The device's 12 or 24 hour setting picks the pattern, so a quarter past two in the afternoon
  // shows as "14:15" or "2:15 pm".
  val timePattern = if (DateFormat.is24HourFormat(context)) "HH:mm" else "h:mm a"

  // The zone suffix needs both the caller's flag and a differing offset.
  val pattern = if (isDifferentFromSystemOffset(zoneId, date) && showTimezoneIfDifferent) {
    "$timePattern (z)"
  } else timePattern

  // The instant is kept; only the wall clock moves to zoneId.
  val zonedDateTime = date.atZoneSameInstant(zoneId)
  val formatted = if (DateFormat.is24HourFormat(context)) {
    zonedDateTime.format(DateTimeFormatter.ofPattern(pattern))
  } else {
    zonedDateTime.format(DateTimeFormatter.ofPattern(pattern))
  }

  // Lowercasing turns "PM" into "pm" and also lowercases any zone name.
  return formatted.lowercase(Locale.getDefault())
}

/**
 * Compares offsets at that instant, so different zones sharing an offset then count as equal.
 */
fun isDifferentFromSystemOffset(zoneId: ZoneId, date: OffsetDateTime): Boolean {
  val offset = zoneId.rules.getOffset(date.toInstant())
  val defaultOffset = ZoneId.systemDefault().rules.getOffset(date.toInstant())
  return offset != defaultOffset
}

/**
 * Drops empty and whitespace-only strings and keeps the order of the rest.
 */
fun Iterable<String>.filterNotBlank(): List<String> =
  filter(String::isNotBlank)

/**
 * An empty country and variant give a language-only locale. A new formatter is built on each call.
 */
fun currencyInLocale(
  currencyCode: String,
  language: String,
  country: String = "",
  variant: String = "",
): NumberFormat =
  NumberFormat.getCurrencyInstance(Locale(language, country, variant)).apply {
    // The locale sets symbol placement and separators; an unknown currency code throws.
    this.currency = Currency.getInstance(currencyCode)
  }

fun formatCurrency(amount: Float, currency: String, context : Context): String {
  // Takes the locale from the context's configuration, not from Locale.getDefault, to place the
  // symbol and separators.
  return currencyInLocale(currency, getLanguage(context), getCountry(context)).format(amount)
}


fun formatCurrencyInLocale(amount: Float, currency: String, language: String, country: String): String =
  currencyInLocale(currency, language, country).format(amount)


fun formatDayAndTime(date: OffsetDateTime, context: Context, zoneId: ZoneId): String {
  val time = date.atZoneSameInstant(zoneId)

  var pattern = if (DateFormat.is24HourFormat(context)) "EEE, MMM d, HH:mm" else "EEE, MMM d, h:mm a"

  // Unlike formatTimeOfDay, this adds the zone whenever the offset differs and does not lowercase
  // the text.
  if (isDifferentFromSystemOffset(zoneId, date)) pattern += " (z)"

  return time.format(DateTimeFormatter.ofPattern(pattern))
}

fun formatZonedDate(
  outPattern: String = "h a",
  dateString: String,
  timeZone: ZoneId = ZoneId.systemDefault(),
  locale: Locale = Locale.getDefault(),
): String {
  // The string must carry an offset, as ISO_OFFSET_DATE_TIME writes it, or parse throws. With the
  // default pattern, 14:00 gives "2 PM" in English.
  val time = OffsetDateTime.parse(dateString).toInstant().atZone(timeZone)
  val out = DateTimeFormatter.ofPattern(outPattern, locale)
  return time.format(out)
}

/** The time of day of [date] in [zoneId], or an empty text when there is no date. */
fun formatTimeOfDayOrDefault(date: OffsetDateTime?, context: Context, zoneId: ZoneId = ZoneId.systemDefault()): String =
  date?.let { formatTimeOfDay(it, context, zoneId) } ?: ""

/**
 * Always uses the device zone.
 */
fun OffsetDateTime?.formatTimeOfDayOrDefault(context: Context): String = formatTimeOfDayOrDefault(this, context)
