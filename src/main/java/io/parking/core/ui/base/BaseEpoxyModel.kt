package io.parking.core.ui.base

import com.airbnb.epoxy.v
import io.parking.core.ui.quickpark.ViewHolderBase

abstract class BaseEpoxyModel : v<BaseEpoxyModel.Holder>() {

    /**
     * Empty so subclasses with nothing to do here need not override it.
     */
    override fun l(holder: Holder) { }

    class Holder : ViewHolderBase()
}
