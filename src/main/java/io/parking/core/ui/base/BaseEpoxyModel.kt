/*
 * Epoxy model base whose holder is a plain ViewHolderBase and whose bind does nothing.
 */
package io.parking.core.ui.base

import com.airbnb.epoxy.EpoxyModelWithHolder
import io.parking.core.ui.quickpark.ViewHolderBase

abstract class BaseEpoxyModel : EpoxyModelWithHolder<BaseEpoxyModel.Holder>() {

    override fun bind(holder: Holder) { }

    class Holder : ViewHolderBase()
}
