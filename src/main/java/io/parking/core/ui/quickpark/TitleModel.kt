/*
 * Epoxy list model for the view_title_item layout: on bind it writes its title attribute into the
 * holder's TextView.
 */
package io.parking.core.ui.quickpark

import android.widget.TextView
import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyModelClass
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.passportparking.mobile.buffaloroam.R

@EpoxyModelClass(layout = R.layout.view_title_item)
abstract class TitleModel: EpoxyModelWithHolder<TitleModel.TitleViewHolder>() {
    /**
     * Must be set before bind runs, or reading it throws UninitializedPropertyAccessException.
     */
    @EpoxyAttribute
    lateinit var title: String

    override fun bind(holder: TitleViewHolder) {
        holder.titleView.text = title
    }

    class TitleViewHolder : ViewHolderBase() {
        val titleView: TextView by viewById(R.id.title)
    }
}
