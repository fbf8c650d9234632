/*
 * Epoxy list row that shows one instruction string. Epoxy binds the holder to the item layout,
 * then bind copies instructionText into the holder's TextView, which is looked up by id on first
 * read.
 */
package io.parking.core.ui.quickpark

import android.widget.TextView
import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyModelClass
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.passportparking.mobile.buffaloroam.R

@EpoxyModelClass(layout = R.layout.view_instruction_item)
abstract class InstructionEpoxyModel : EpoxyModelWithHolder<InstructionEpoxyModel.InstructionHolder>() {

    @EpoxyAttribute
    lateinit var instructionText: String

    override fun bind(holder: InstructionHolder) {
        holder.instructionText.text = instructionText
    }

    class InstructionHolder : ViewHolderBase() {
        val instructionText: TextView by viewById(R.id.instructionTextView)
    }
}
