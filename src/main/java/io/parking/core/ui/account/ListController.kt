/*
 * Gives subclasses a toolbar, a list and a search field: they supply the title, row layout and
 * click handling, then push data through showRows. The last full list is kept, so each edit of the
 * search field refilters it without asking the subclass again. The adapter only ever holds the
 * filtered copy.
 */
package io.parking.core.ui.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.ui.base.BaseController

/**
 * A titled list screen of the account area: rows (filtered by the search field when [searchable]),
 * a line when there are none, and an optional button ([showButton]).
 */
abstract class ListController(args: Bundle? = null) : BaseController(args) {

    /** One row: its [text], an optional second line and the [value] it stands for. */
    data class Row(val text: String, val detail: String? = null, val value: Any? = null)

    @get:StringRes
    abstract val title: Int

    /**
     * Null means the empty line is never shown.
     */
    @get:StringRes
    open val emptyText: Int? = null

    /**
     * When false, the field is hidden but still consulted; being empty, it leaves every row shown.
     */
    open val searchable = false

    /** The layout of one row; the default shows text and detail in android.R.id.text1/text2. */
    open val rowLayout = android.R.layout.simple_list_item_2

    /**
     * The unfiltered list from the last showRows call, which the search listener refilters.
     */
    private var rows: List<Row> = listOf()

    abstract fun onRowClick(row: Row)

    open fun bindRow(view: View, row: Row) {
        view.findViewById<TextView>(android.R.id.text1).text = row.text
        // text2 is optional, so layouts without it get only the main line.
        view.findViewById<TextView>(android.R.id.text2)?.apply {
            text = row.detail
            visibility = if (row.detail.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_simple_list, container, false).apply {
            findViewById<RecyclerView>(R.id.list).adapter = RowAdapter() // before an observer can reach showRows
        }

    override fun onViewBound(view: View) {
        super.onViewBound(view)
        setupToolbar(view.findViewById(R.id.toolbar), true)
        view.findViewById<Toolbar>(R.id.toolbar).setTitle(title)
        view.findViewById<RecyclerView>(R.id.list).apply {
            layoutManager = LinearLayoutManager(context)
        }
        view.findViewById<EditText>(R.id.searchInput).apply {
            visibility = if (searchable) View.VISIBLE else View.GONE
            // Each edit reapplies the filter to the stored rows.
            doAfterTextChanged { showRows(rows) }
        }
    }

    /**
     * Does nothing when the view is not created, so call it after onViewBound.
     */
    fun showButton(@StringRes text: Int, onClick: () -> Unit) {
        view?.findViewById<Button>(R.id.listButton)?.apply {
            setText(text)
            visibility = View.VISIBLE
            setOnClickListener { onClick() }
        }
    }

    /** Shows [rows], keeping those that contain the search text when there is one. */
    fun showRows(rows: List<Row>) {
        // Stored before the view check, so rows given while no view exists are kept and shown on
        // the next search edit.
        this.rows = rows
        val view = view ?: return
        val query = view.findViewById<EditText>(R.id.searchInput).text.toString().trim()
        // The query is trimmed and matched case-insensitively anywhere in the row text: " Ab "
        // keeps "Abbey" and "Cabin" but not "Birch".
        val shown = if (query.isEmpty()) rows else rows.filter { it.text.contains(query, true) }
        (view.findViewById<RecyclerView>(R.id.list).adapter as RowAdapter).rows = shown
        view.findViewById<TextView>(R.id.emptyText).apply {
            emptyText?.let { setText(it) }
            // The empty line shows only when no row is shown and emptyText is set, so a search
            // with no matches shows it too.
            visibility = if (shown.isEmpty() && emptyText != null) View.VISIBLE else View.GONE
        }
    }

    private inner class RowAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var rows: List<Row> = listOf()
            set(value) {
                field = value
                // Every assignment redraws the whole list.
                notifyDataSetChanged()
            }

        override fun getItemCount() = rows.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(rowLayout, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = rows[position]
            bindRow(holder.itemView, row)
            // The listener captures this row, so a click reports what the holder shows now.
            holder.itemView.setOnClickListener { onRowClick(row) }
        }
    }
}
