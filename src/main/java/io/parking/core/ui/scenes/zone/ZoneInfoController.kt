/*
 * Reads the zone id from its args, then observes two repository LiveData streams, the zone and its
 * availability. Each time either one emits, its fields are written into the text views.
 * onViewBound relies on the repository injected in onFirstViewCreated. Create the controller
 * through forZoneId so the id argument is present.
 */
package io.parking.core.ui.scenes.zone

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.data.zone.ZoneRepository
import io.parking.core.di.conductor.support.ConductorInjection
import io.parking.core.ui.base.BaseController
import javax.inject.Inject

/**
 * A zone's details: number, name, operator, address, its information and current notices.
 */
class ZoneInfoController(args: Bundle) : BaseController(args) {

    override val screenName get() = "zone_info"

    @Inject
    lateinit var zoneRepository: ZoneRepository

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
            inflater.inflate(R.layout.view_zone_info, container, false)

    override fun onFirstViewCreated() {
        super.onFirstViewCreated()
        ConductorInjection.inject(this)
    }

    override fun onViewBound(view: View) {
        super.onViewBound(view)
        setupToolbar(view.findViewById(R.id.toolbar), showUpArrow = true)
        // Bundle.getLong returns 0 when the key is missing, which happens if the controller was
        // not built with forZoneId.
        val zoneId = args.getLong(ZONE_ID)
        zoneRepository.getZoneById(zoneId).observe(this, Observer { resource ->
            val zone = resource?.data ?: return@Observer
            view.findViewById<TextView>(R.id.zoneText).text = zone.number
            view.findViewById<TextView>(R.id.zoneTitleTextView).text = zone.name
            view.findViewById<TextView>(R.id.zoneInfoOperator).text = zone.operatorName
            view.findViewById<TextView>(R.id.zoneInfoAddress).text =
                    listOfNotNull(zone.location.address, zone.location.city, zone.location.state).joinToString(", ")
            view.findViewById<TextView>(R.id.zoneInfoText).text = zone.info
        })
        // A null resource or no notifications sets null, which clears the notices. Several notices
        // show one per line.
        zoneRepository.getZoneAvailability(zoneId).observe(this, Observer { resource ->
            view.findViewById<TextView>(R.id.zoneInfoNotices).text =
                    resource?.data?.notifications?.joinToString("\n") { it.message }
        })
    }

    companion object {
        private const val ZONE_ID = "zoneId"

        /**
         * Stores the id under ZONE_ID, the key onViewBound reads.
         */
        fun forZoneId(zoneId: Long) = ZoneInfoController(Bundle().apply { putLong(ZONE_ID, zoneId) })
    }
}
