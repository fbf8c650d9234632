/*
 * Assembles a BottomSheetDialog inside a vertical LinearLayout: an optional header inflated from
 * layoutRes, then one row per entry in items, a dark separator, and a final cancel row. Callers
 * set the mutable properties, directly or through the put-named setters, and then call create or
 * build. Texts and layout are read when create runs, but the click callbacks are looked up only
 * when a row is tapped. Each row click runs its callback first and then dismisses the dialog.
 */
package io.parking.core.ui.format

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.passportparking.mobile.buffaloroam.R

class BottomSheetBuilder(private val context: Context) {
    var title: String? = null
    var message: String? = null

    private val defaultAction: (BottomSheetDialog, Int) -> Unit = { _, _ -> }
    var onItemSelected: (BottomSheetDialog, Int) -> Unit = defaultAction
    var onCancel: (BottomSheetDialog) -> Unit = { _ -> }
    /**
     * Default header layout; setting it to null leaves out the header, so title and message are
     * then never shown.
     */
    var layoutRes: Int? = R.layout.view_basic_alert
    var items: List<String> = listOf()

    /**
     * The JvmName avoids a JVM signature clash with the setItems setter generated for the items
     * property; the same holds for the other put-named setters.
     */
    @JvmName("putItems")
    fun setItems(items: List<String>) {
        this.items = items
    }

    @JvmName("putOnItemSelected")
    fun setOnItemSelected(action: (BottomSheetDialog, Int) -> Unit) {
        onItemSelected = action
    }

    @JvmName("putTitle")
    fun setTitle(title: String?) {
        this.title = title
    }

    @JvmName("putMessage")
    fun setMessage(message: String?) {
        this.message = message
    }

    fun build() = create()

    fun create(): BottomSheetDialog {
        val parentLayout = LinearLayout(context)
        parentLayout.orientation = LinearLayout.VERTICAL

        val dialog = BottomSheetDialog(context)
        dialog.setContentView(parentLayout)

        val inflater = LayoutInflater.from(context)
        // The header layout must contain titleTextView and bodyTextView; a null title or message
        // leaves that view's text empty.
        layoutRes?.let {
            val view = inflater.inflate(it, parentLayout, false)
            parentLayout.addView(view)

            val titleView = view.findViewById<TextView>(R.id.titleTextView)
            titleView.text = title

            val bodyView = view.findViewById<TextView>(R.id.bodyTextView)
            bodyView.text = message
        }

        // The index passed to onItemSelected is the position in items, so tapping the first entry
        // gives 0 and the second gives 1.
        items.forEachIndexed { index, item ->
            val optionView = inflater.inflate(
                R.layout.view_menu_item,
                parentLayout,
                false
            )
            val titleView = optionView.findViewById<TextView>(R.id.title)
            titleView.text = item
            optionView.setOnClickListener {
                onItemSelected(dialog, index)
                dialog.dismiss()
            }

            parentLayout.addView(optionView)
        }

        // A full-width bar, 10 pixels high, separating the options from the cancel row.
        val separator = View(context)
        separator.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 10
        )
        separator.setBackgroundColor(Color.DKGRAY)
        parentLayout.addView(separator)

        // The cancel row is added even when items is empty, and it runs onCancel rather than
        // onItemSelected.
        val itemView =
            inflater.inflate(R.layout.view_menu_item, parentLayout, false)
        val titleView = itemView.findViewById<TextView>(R.id.title)
        titleView.text = context.getString(R.string.cancel)
        itemView.setOnClickListener {
            onCancel(dialog)
            dialog.dismiss()
        }

        parentLayout.addView(itemView)

        return dialog
    }
}
