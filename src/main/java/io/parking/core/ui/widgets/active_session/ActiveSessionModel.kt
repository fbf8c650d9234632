/*
 * An Epoxy model that fills one active-session card. Its session, optional environment name,
 * shared tick stream and event subject are set through the chained setters before binding. bind
 * fills the text in the zone's time zone and subscribes the time-left label to the ticks, keeping
 * that subscription on the holder. Unbind and every rebind dispose the subscription, so a recycled
 * view never updates from an earlier session. Taps push Event values onto the subject for its
 * subscribers.
 */
package io.parking.core.ui.widgets.active_session

import android.view.View
import android.widget.TextView
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.data.session.Session
import io.parking.core.ui.format.formatTimeOfDay
import io.parking.core.ui.getDestructuredDurationString
import io.parking.core.ui.quickpark.ActiveSessionsFragment.Event
import io.parking.core.ui.screens.vehicles.VehicleFormatter
import io.parking.core.utils.NtpClock
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId

/**
 * An active session's card: zone, space or vehicle, the time left (counted down on each tick of
 * the shared time subject) and the end time. A tap asks for the session's detail, "add time" for an
 * extension; both go out through the event subject with the session id.
 */
class ActiveSessionModel : EpoxyModelWithHolder<ActiveSessionModel.Holder>() {
    private var environmentName: String? = null
    /**
     * These lateinit fields must be set before bind, which throws on any one left unset.
     */
    private lateinit var session: Session
    private lateinit var timeTicks: Observable<OffsetDateTime>
    private lateinit var events: PublishSubject<Event>

    fun environmentName(name: String?) = apply { environmentName = name }
    fun session(session: Session) = apply { this.session = session }
    fun timeTickSubject(ticks: Observable<OffsetDateTime>) = apply { timeTicks = ticks }
    fun eventSubject(subject: PublishSubject<Event>) = apply { events = subject }

    override fun getDefaultLayout() = R.layout.view_active_session_item

    override fun createNewHolder() = Holder()

    override fun bind(holder: Holder) {
        val view = holder.view
        val context = view.context
        // End times are shown in the zone's own time zone rather than the phone's; ZoneId.of
        // throws for an id it doesn't know.
        val zoneId = ZoneId.of(session.zone.timeZone)
        view.findViewById<TextView>(R.id.environmentName).apply {
            text = environmentName
            visibility = if (environmentName.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        view.findViewById<TextView>(R.id.zone).text = context.getString(R.string.zone_label, session.zone.number, session.zone.name)
        view.findViewById<TextView>(R.id.vehicle).text = session.vehicle?.let { VehicleFormatter.format(it) }
                ?: context.getString(R.string.space_number, session.space?.number)
        view.findViewById<TextView>(R.id.endTime).text = context.getString(R.string.ends_at, formatTimeOfDay(session.endTime, context, zoneId, true))
        val timeLeft = view.findViewById<TextView>(R.id.timeLeft)
        // The holder may still carry an earlier bind's subscription; disposing it first keeps two
        // sessions from writing the same label.
        holder.ticks?.dispose()
        // startWith fills the label with the time at bind instead of waiting for the first tick.
        // isBefore is strict, so at exactly endTime the label already reads expired.
        holder.ticks = timeTicks.startWith(NtpClock.now()).subscribe { now ->
            timeLeft.text = if (now.isBefore(session.endTime)) now.getDestructuredDurationString(context, session.endTime)
            else context.getString(R.string.expired)
        }
        view.findViewById<View>(R.id.addTimeButton).apply {
            // Visibility is decided at bind time only, so the button stays visible when the
            // countdown reaches the end until the card is bound again.
            visibility = if (session.zone.settings.extensionsEnabled && NtpClock.now().isBefore(session.endTime)) View.VISIBLE else View.GONE
            setOnClickListener { events.onNext(Event(Event.ActiveSessionEventType.ADD_TIME, session.id)) }
        }
        view.setOnClickListener { events.onNext(Event(Event.ActiveSessionEventType.SESSION_DETAIL_REQ, session.id)) }
    }

    override fun unbind(holder: Holder) {
        holder.ticks?.dispose()
    }

    // A session that changed (extended, stopped) must be bound again.
    override fun equals(other: Any?) =
            other is ActiveSessionModel && super.equals(other) && session == other.session && environmentName == other.environmentName

    /**
     * environmentName is left out of the hash but kept in equals, so equal models still hash
     * alike.
     */
    override fun hashCode() = 31 * super.hashCode() + session.hashCode()

    class Holder : EpoxyHolder() {
        lateinit var view: View
        // The tick subscription for the session now bound to this holder; null until the first
        // bind.
        var ticks: Disposable? = null

        override fun bindView(itemView: View) {
            view = itemView
        }
    }
}
