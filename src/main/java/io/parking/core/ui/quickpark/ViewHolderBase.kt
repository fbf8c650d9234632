/*
 * Epoxy holder base that keeps the row view given to bindView and lets subclasses declare child
 * views as delegated properties. Each property is resolved through findViewById on first read and
 * cached in its own delegate.
 */
package io.parking.core.ui.quickpark

import android.view.View
import com.airbnb.epoxy.EpoxyHolder
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

abstract class ViewHolderBase : EpoxyHolder() {
    private lateinit var view: View

    override fun bindView(itemView: View) {
        view = itemView
    }

    /**
     * This throws IllegalStateException naming the id and property when the layout lacks the view.
     * Reading before bindView fails because view is still uninitialized.
     */
    protected fun <V : View> viewById(id: Int): ReadOnlyProperty<ViewHolderBase, V> =
        ViewPropertyDelegate { holder: ViewHolderBase, prop ->
            holder.view.findViewById<V>(id)
                    ?: throw IllegalStateException("View ID $id for '${prop.name}' not found.")
        }

    // Looks the view up on first access and caches it afterwards
    private class ViewPropertyDelegate<V>(private val initializer: (ViewHolderBase, KProperty<*>) -> V) :
        ReadOnlyProperty<ViewHolderBase, V> {

        private object UninitializedValue

        private var value: Any? = UninitializedValue

        override fun getValue(thisRef: ViewHolderBase, property: KProperty<*>): V {
            if (value == UninitializedValue) value = initializer(thisRef, property)
            @Suppress("UNCHECKED_CAST")
            return value as V
        }
    }
}
