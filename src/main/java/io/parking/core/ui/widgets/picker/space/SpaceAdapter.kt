/*
 * Shows each parking space as a card with its number and reports a click on a card as that Space
 * through clickSubject. Each holder sets its click listener once and reads the space field when
 * clicked. bind replaces that field every time the holder is reused, so a click reports the space
 * currently shown.
 */
package io.parking.core.ui.widgets.picker.space

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.ViewIds
import io.parking.core.data.space.Space
import io.parking.core.ui.widgets.BaseListAdapter

class SpaceAdapter : BaseListAdapter<Space, Space>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // A null list binds nothing; otherwise the position must lie within itemList.
        itemList?.let {
            val space = it[position]
            (holder as SpaceViewHolder).bind(space)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.view_space_picker_item, parent, false)
        return SpaceViewHolder(view)
    }

    /**
     * Both checks compare id only, so a space whose number changes under the same id is treated as
     * unchanged.
     */
    override fun areItemsTheSame(oldItem: Space, newItem: Space) = oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: Space, newItem: Space) = oldItem.id == newItem.id

    inner class SpaceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        lateinit var space: Space
            private set

        init {
            itemView.setOnClickListener {
                clickSubject.onNext(space)
            }
        }

        fun bind(space: Space) {
            this.space = space
            val numberTextView = itemView.findViewById<TextView>(ViewIds.titleTextView)
            numberTextView.text = space.number
        }
    }
}
