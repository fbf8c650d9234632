/*
 * Epoxy model for one quick-park card. bind copies the duration, vehicle and zone strings into the
 * holder's text views. A card click pushes a QUICK_PARK event carrying the bound session into the
 * shared clicks subject. Every attribute is lateinit, so all must be set before bind runs.
 * QuickParkHolder finds its four views by id through viewById delegates.
 */
package io.parking.core.ui.quickpark

import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyModelClass
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.passportparking.mobile.buffaloroam.R
import io.reactivex.subjects.PublishSubject
import io.parking.core.data.session.Session
import io.parking.core.ui.quickpark.ActiveSessionsFragment.Event as ActiveSessionEvent

@EpoxyModelClass(layout = R.layout.view_quick_park_item)
abstract class QuickParkModel : EpoxyModelWithHolder<QuickParkModel.QuickParkHolder>() {
    @EpoxyAttribute lateinit var zone: String
    @EpoxyAttribute lateinit var vehicle: String
    @EpoxyAttribute lateinit var duration: String
    @EpoxyAttribute lateinit var session: Session
    @EpoxyAttribute
    lateinit var clicks: PublishSubject<ActiveSessionEvent>

    override fun bind(holder: QuickParkHolder) {
        // The lambda reads clicks and session when the card is clicked, not when it is bound, so
        // it sends whatever those properties hold at that moment.
        val clickListener = View.OnClickListener {
            clicks.onNext(ActiveSessionEvent(ActiveSessionEvent.ActiveSessionEventType.QUICK_PARK, session))
        }

        holder.durationView.text = duration
        holder.vehicleView.text = vehicle
        holder.zoneView.text = zone
        // Each bind sets a new listener, replacing the one left on a recycled card.
        holder.card.setOnClickListener(clickListener)
    }

    class QuickParkHolder : ViewHolderBase() {
        val durationView: TextView by viewById(R.id.duration)
        val vehicleView: TextView by viewById(R.id.vehicle)
        val zoneView: TextView by viewById(R.id.zone)
        val card: CardView by viewById(R.id.backgroundCard)
    }
}
