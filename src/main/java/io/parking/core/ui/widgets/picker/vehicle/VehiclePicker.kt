/*
 * Filterable card picker of vehicles built on VehicleAdapter. setVehicles wraps each vehicle with
 * its id and appends one empty wrapper, which the adapter shows as the add-vehicle card. The
 * picker registers itself as the adapter's listener and passes add-vehicle clicks on to its own
 * VehiclePickerListener. filterItems keeps only wrappers whose plate equals the filter text.
 */
package io.parking.core.ui.widgets.picker.vehicle

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import jp.wasabeef.recyclerview.animators.FadeInAnimator
import jp.wasabeef.recyclerview.animators.SlideInUpAnimator
import io.parking.core.ViewIds
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.ui.format.createItemAnimator
import io.parking.core.ui.widgets.base.CardPicker
import io.parking.core.ui.widgets.base.FilterableCardPicker
import io.parking.core.ui.widgets.picker.vehicle.VehicleAdapter.VehicleAdapterListener

class VehiclePicker(context: Context, attrs: AttributeSet) : FilterableCardPicker<VehiclePicker.VehicleWrapper, VehicleAdapter, VehiclePicker.VehiclePickerListener>(context, attrs), VehicleAdapterListener {

    init {
        adapter = VehicleAdapter()
        // Inside apply, this is the nullable adapter, hence this?.; making the picker the listener
        // is what lets footer clicks reach onNewVehicleClick.
        adapter.apply {
            this?.listener = this@VehiclePicker
        }
        findViewById<RecyclerView>(ViewIds.recyclerView).adapter = adapter
        findViewById<RecyclerView>(ViewIds.recyclerView).itemAnimator = createItemAnimator()
    }

    override fun onNewVehicleClick() {
        listener?.onNewVehicleClick()
    }

    public override fun filterItems(items: List<VehicleWrapper>?, filterString: String?): List<VehicleWrapper>? {
        if (findViewById<RecyclerView>(ViewIds.recyclerView).itemAnimator is SlideInUpAnimator) {
            // Swap the item animator while the list is being filtered.
            findViewById<RecyclerView>(ViewIds.recyclerView).itemAnimator = FadeInAnimator()
        }
        // The footer has no vehicle, so its plate is null and it never passes; a null filter keeps
        // nothing. Matching is exact and case-sensitive, so "ABC1" keeps only a plate equal to
        // "ABC1".
        return items?.filter { vehicleWrapper ->
            filterString != null && vehicleWrapper.vehicle?.licensePlateNumber == filterString
        }
    }

    fun setVehicles(vehicles: List<Vehicle>) {
        items = mutableListOf<VehicleWrapper>().apply {
            addAll(vehicles.map {
                VehicleWrapper(it, it.id)
            })
            // The empty wrapper always comes last, so the add card follows the vehicles; an empty
            // vehicles list still yields one item.
            addAll(listOf(VehicleWrapper()))
        }
    }

    /**
     * id defaults to the vehicle's id, or -1 when there is no vehicle, so every footer wrapper
     * shares id -1.
     */
    data class VehicleWrapper(val vehicle: Vehicle? = null, val id: Long = vehicle?.id ?: -1)

    /**
     * Adds the add-vehicle callback, which the picker's onNewVehicleClick forwards from the
     * adapter.
     */
    interface VehiclePickerListener : CardPicker.PickerListener<VehicleWrapper> {

        /**
         * Indicates that user wants to add a new vehicle to his stable.
         */
        fun onNewVehicleClick()
    }
}
