package io.parking.core.ui.quickpark

import android.widget.TextView
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.passportparking.mobile.buffaloroam.R

abstract class TitleModel: EpoxyModelWithHolder<TitleModel.TitleViewHolder>() {
    /**
     * Must be set before bind runs, or reading it throws UninitializedPropertyAccessException.
     */
    lateinit var title: String

    override fun bind(holder: TitleViewHolder) {
        holder.titleView.text = title
    }

    class TitleViewHolder : ViewHolderBase() {
        val titleView by bind<TextView>(R.id.title)
    }
}
