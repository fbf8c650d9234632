/*
 * Lists a user's vehicles as cards, plus one extra card for adding a vehicle, using VehicleWrapper
 * for both. A wrapper with a vehicle is a normal row, and one with a null vehicle is the footer.
 * getItemViewType chooses the layout from that null check. Clicks on a vehicle row go out through
 * clickSubject as a new wrapper, and clicks on the footer go to listener.onNewVehicleClick.
 */
package io.parking.core.ui.widgets.picker.vehicle

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.ViewIds
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.ui.widgets.BaseListAdapter
import io.parking.core.ui.widgets.picker.vehicle.VehiclePicker.VehicleWrapper

class VehicleAdapter : BaseListAdapter<VehicleWrapper, VehicleWrapper>() {

    var listener: VehicleAdapterListener? = null

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Footer rows are skipped because their holder has nothing to bind.
        itemList?.let { items ->
            if (items[position].vehicle != null) {
                (holder as VehicleViewHolder).bind(items[position])
            }
        }
    }

    /**
     * Any viewType other than FOOTER gets a vehicle row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        FOOTER -> {
            val view: View = LayoutInflater.from(parent.context).inflate(R.layout.view_vehicle_picker_new_item, parent, false)
            NewVehicleViewHolder(view)
        }
        else -> {
            val view: View = LayoutInflater.from(parent.context).inflate(R.layout.view_vehicle_picker_item, parent, false)
            VehicleViewHolder(view)
        }
    }

    /**
     * Rows match by id, which is -1 for the footer wrapper; contents compare with data class
     * equality over both vehicle and id.
     */
    override fun areItemsTheSame(oldItem: VehicleWrapper, newItem: VehicleWrapper) = oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: VehicleWrapper, newItem: VehicleWrapper) = oldItem == newItem

    /**
     * The footer is one of the items, so two vehicles passed to VehiclePicker.setVehicles give a
     * count of 3.
     */
    override fun getItemCount(items: List<VehicleWrapper>?): Int = items?.size ?: 0

    inner class VehicleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        lateinit var vehicle: Vehicle
            private set

        init {
            itemView.setOnClickListener {
                // The bound vehicle is wrapped again, so the emitted wrapper takes its id from
                // vehicle.id by the default parameter.
                clickSubject.onNext(VehicleWrapper(vehicle))
            }
        }

        fun bind(wrappedVehicle: VehicleWrapper) {
            // onBindViewHolder calls bind only for wrappers whose vehicle is non-null, so the !!
            // assertion holds here.
            val vehicle = wrappedVehicle.vehicle!!
            this.vehicle = vehicle
            val plateTextView = itemView.findViewById<TextView>(ViewIds.plateTextView)
            plateTextView.text = vehicle.licensePlateNumber
            val nicknameTextView = itemView.findViewById<TextView>(ViewIds.nicknameTextView)
            val userDefinedNickname: String? = vehicle.nickname
            // A nickname with visible text wins; otherwise the jurisdiction name and country code
            // are joined with a comma and a space.
            nicknameTextView.text = when {
                userDefinedNickname.isNullOrBlank() == false -> userDefinedNickname
                else -> "${vehicle.jurisdiction.name}, ${vehicle.jurisdiction.countryCode}"
            }
        }
    }

    inner class NewVehicleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            itemView.setOnClickListener {
                // listener is null until it is assigned; VehiclePicker assigns itself in its
                // constructor.
                listener?.onNewVehicleClick()
            }
        }
    }

    /**
     * Requires itemList to be non-null and the position to be in range; a null vehicle marks the
     * footer.
     */
    override fun getItemViewType(position: Int): Int = if (itemList!![position].vehicle == null) FOOTER else ITEM

    interface VehicleAdapterListener {

        fun onNewVehicleClick()
    }

    companion object {
        private const val ITEM = 0
        private const val FOOTER = 1
    }
}
