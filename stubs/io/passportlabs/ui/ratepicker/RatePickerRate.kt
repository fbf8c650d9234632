// Stand-in for the app maker's rate picker library (io.passportlabs.ui.ratepicker, not public):
// the rate a RatePickerView steps through, the increments it reports and its state and log level.
// RatePickerRate is the one rate model; its nested Shortcut is the shortcut type of the listener.
package io.passportlabs.ui.ratepicker

/**
 * A zone's rate as the picker reads it. Durations are minutes and fees are in [currency].
 * [createdAt] is the ISO start time of a session bought now and [timezone] the zone's time-zone id.
 */
data class RatePickerRate(
    val blockChains: List<BlockChain>?,
    val currency: String?,
    val shortcuts: List<Shortcut>?,
    val timezone: String?,
    val isOpen: Boolean,
    val createdAt: String?,
    val minDuration: Long?,
    val maxDuration: Long?
) {
  /** A priced step: [duration] more minutes for [cost] more. */
  data class Block(
      val id: String?,
      val name: String?,
      val duration: Long?,
      val cost: Float?,
      val startTime: String?,
      val endTime: String?,
      val type: String?
  )

  /** Blocks taken in order; the fee they add up to is capped at [maxFare] when it is set. */
  data class BlockChain(val type: String?, val maxFare: Float?, val blocks: List<Block>)

  /** A named duration with its own fee. */
  data class Shortcut(
      val name: String?,
      val duration: Long?,
      val description: String?,
      val parkingFee: Float?,
      val label: String?
  )
}

/**
 * One duration the picker offers: [minutes] in total for [parkingFee], and the name of the
 * shortcut with that duration ("" when none has it).
 */
data class Increment(val minutes: Long, val parkingFee: Float, val shortcut: String) {
  /** The total minutes, as the session's duration. */
  val duration: Long
    get() = minutes
}

/** The rate a picker shows and the duration to start at (null: the shortest). */
data class RateState(val rate: RatePickerRate, val selectedDuration: Long?)

/** VERBOSE logs every increment the picker reports. */
enum class LogLevel {
  NONE,
  VERBOSE
}
