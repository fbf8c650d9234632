/*
 * Shows expired sessions from the repository as rows, bound by bindHistoryItem into a custom row
 * layout. Taps from onRowClick and from inside the history item binding both go into one
 * PublishSubject. That subject's single subscription opens the session through the navigator. The
 * subscription uses navigator, so it must come after injection in onFirstViewCreated.
 */
package io.parking.core.ui.screens.history.about

import android.view.View
import androidx.lifecycle.Observer
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.data.Status
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionRepository
import io.parking.core.di.conductor.support.ConductorInjection
import io.parking.core.ui.account.ListController
import io.parking.core.ui.actions.vehicle.details.Action
import io.parking.core.ui.addDisposable
import io.parking.core.ui.bindHistoryItem
import io.parking.core.ui.format.getCountry
import io.parking.core.ui.format.getLanguage
import io.parking.core.ui.login.email.UserPreferences
import io.parking.core.ui.navigation.AppNavigator
import io.reactivex.subjects.PublishSubject
import javax.inject.Inject

/**
 * Parking history (account PARKING_HISTORY): the user's past sessions, latest first, as history
 * rows; a tap opens the session's detail.
 */
class AboutController : ListController() {

    override val screenName = "account_parking_history"
    override val title = R.string.account_parking_history
    override val emptyText = R.string.no_past_sessions
    override val rowLayout = R.layout.view_history_list_item

    @Inject
    lateinit var repository: SessionRepository

    @Inject
    lateinit var preferences: UserPreferences

    @Inject
    lateinit var navigator: AppNavigator

    private val rowTaps = PublishSubject.create<Action.Event>()

    override fun onFirstViewCreated() {
        super.onFirstViewCreated()
        ConductorInjection.inject(this)
        // Subscribes once per controller, not once per view bind, so a tap never opens the detail
        // twice. router is read when the tap happens.
        disposables.addDisposable(rowTaps.subscribe { navigator.openParkingHistory(router, it.id) })
    }

    override fun onViewBound(view: View) {
        super.onViewBound(view)
        repository.getExpired().observe(this, Observer { resource ->
            resource.data?.let { sessions -> showRows(sessions.map { Row(it.zone.number, null, it) }) }
            // On error the server error is shown as well as any rows just set.
            if (resource.status == Status.ERROR) showServerError()
        })
    }

    override fun bindRow(view: View, row: Row) {
        val context = view.context
        // rowTaps goes to the binder so taps inside an item feed the same stream as list taps.
        bindHistoryItem(view, row.value as Session, getLanguage(context), getCountry(context),
            preferences.zoneTerm(context), true, rowTaps, false)
    }

    override fun onRowClick(row: Row) {
        // Wraps the session id in a ROW_TAP Action.Event so list taps reach the subscriber in the
        // same form as binder taps. The subscriber only uses the id.
        rowTaps.onNext(Action.Event(Action.Type.ROW_TAP, (row.value as Session).id))
    }
}
