/*
 * Provides a card-styled search widget that inflates a layout holding a text field, a clear button
 * and a back button, and exposes the typed text as a debounced Rx stream. The clear button empties
 * the field. Each text change in observeSearchTerm first shows or hides the clear button, then
 * maps and debounces the text. Setting onBackPress attaches its callback to the back button.
 */
package io.parking.core.ui.widgets.search

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageButton
import androidx.cardview.widget.CardView
import com.google.android.material.textfield.TextInputEditText
import com.passportparking.mobile.buffaloroam.R
import com.jakewharton.rxbinding2.widget.RxTextView
import io.reactivex.Observable
import io.parking.core.ViewIds
import java.util.concurrent.TimeUnit

class SearchBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CardView(context, attrs, defStyleAttr) {
    private var debounceMillis = 100L
    var onBackPress: (() -> Unit)? = null
        set(value) {
            rootView.findViewById<ImageButton>(ViewIds.backButton).setOnClickListener(BackClickListener(value))
        }

    /**
     * Inflated without attaching so that init can add it explicitly. This initializer runs before
     * the init block because it is declared first.
     */
    private val rootView = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
        .inflate(R.layout.view_search_bar, this, false)

    init {
        addView(rootView)
        rootView.findViewById<ImageButton>(ViewIds.clearButton).setOnClickListener {
            rootView.findViewById<TextInputEditText>(ViewIds.searchTerm).text?.clear()
        }
    }

    /**
     * Each call builds a new stream. The clear button updates on every change at once, but terms
     * reach subscribers only after 100 ms without further typing.
     */
    fun observeSearchTerm(): Observable<String> = RxTextView.textChanges(rootView.findViewById<TextInputEditText>(ViewIds.searchTerm))
        .doOnNext {
            rootView.findViewById<ImageButton>(ViewIds.clearButton).apply {
                // INVISIBLE keeps the button's space, so the field's layout does not shift as text
                // appears.
                visibility = if (it.toString().isEmpty()) INVISIBLE else VISIBLE
            }
        }
        .map(SearchTermMapper)
        .debounce(debounceMillis, TimeUnit.MILLISECONDS)
}
