package io.parking.core.ui.quickpark

import android.widget.TextView
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.passportparking.mobile.buffaloroam.R

abstract class InstructionEpoxyModel : EpoxyModelWithHolder<InstructionEpoxyModel.InstructionHolder>() {

    /**
     * This must be assigned before bind, or reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var instructionText: String

    override fun bind(holder: InstructionHolder) {
        holder.instructionText.text = instructionText
    }

    class InstructionHolder : ViewHolderBase() {
        val instructionText: TextView by viewById(R.id.instructionTextView)
    }
}
