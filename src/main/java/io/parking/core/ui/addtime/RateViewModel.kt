/*
 * Holds the add-time screen's rate, session, duration and fee as LiveData and builds a price quote
 * from them on demand. Setters use postValue, so a value just set may not yet be readable through
 * .value. Because the quote getter reads rate, sessionId and duration directly, it sees only
 * values already delivered.
 */
package io.parking.core.ui.addtime

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import io.parking.core.data.AbsentLiveData
import io.parking.core.data.Resource
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.rate.Rate
import io.parking.core.data.rate.RateRepository
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionRepository

class RateViewModel(
  private val rateRepository: RateRepository,
  private val quoteRepository: QuoteRepository,
  private val sessionRepository: SessionRepository
) : ViewModel() {

  private val shortcut = MutableLiveData<Rate.Shortcut>()

  val rate = MutableLiveData<Resource<Rate>>()
  val sessionId = MutableLiveData<Long>()

  /**
   * Each new sessionId switches to a fresh repository lookup, and only the Resource's data is
   * passed on, so it can be null before loading ends.
   */
  val session: LiveData<Session> =
    Transformations.switchMap(sessionId) { inputId ->
      Transformations.map(sessionRepository[inputId]) { resource ->
        resource.data
      }
    }

  val duration = MutableLiveData<Long>()
  val parkingFee = MutableLiveData<Float>()

  fun loadRateForSession(id: Long): LiveData<Resource<Rate>> =
    Transformations.map(rateRepository.getRateForSession(id)) {
      it
    }

  /**
   * Computed on every access, so each read starts a new quote request instead of reusing one.
   */
  val quote: LiveData<Resource<Quote>>
    get() {
      rate.value?.data?.let { rateData ->
        val rateCreatedAt = rateData.createdAt
        val sessionLiveId = sessionId.value
        // Without a duration, return@let leaves only the let block, so control falls through to
        // the empty LiveData below.
        val durationMinutes = duration.value ?: return@let
        return Transformations.map(
          quoteRepository.requestQuote(
            rateCreatedAt,
            durationMinutes,
            null,
            null,
            null,
            sessionLiveId
          )
        ) {
          it
        }
      }
      return AbsentLiveData.create()
    }

  val quoteResult: LiveData<Resource<Quote>>
    get() = quote

  // No-op hook for a received quote
  fun onQuoteReceived(quote: Quote? = null) {}

  /**
   * Emits the chosen duration and fee again, so their texts are redone with the rate just set.
   */
  fun refresh() {
    // Re-posting the current values makes observers fire again, and unset values are skipped.
    duration.value?.let { duration.postValue(it) }
    parkingFee.value?.let { parkingFee.postValue(it) }
  }

  fun onRateApplied() = refresh()

  /**
   * Applies a shortcut by posting it together with its own duration and fee.
   */
  fun selectShortcut(shortcut: Rate.Shortcut) {
    this.shortcut.postValue(shortcut)
    this.duration.postValue(shortcut.duration)
    this.parkingFee.postValue(shortcut.parkingFee)
  }

  fun setDuration(minutes: Long) {
    duration.postValue(minutes)
  }

  fun setParkingFee(fee: Float) {
    parkingFee.postValue(fee)
  }

  fun setRate(newRate: Resource<Rate>) {
    this.rate.postValue(newRate)
  }

  fun setSessionId(id: Long) {
    sessionId.postValue(id)
  }
}
