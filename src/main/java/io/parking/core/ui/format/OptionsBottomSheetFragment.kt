/*
 * Shows a list of icon-and-label options in a bottom sheet and reports the tapped option through
 * the activity's OptionsViewModel. newInstance stores the options as a Serializable in the
 * arguments, and onViewCreated reads them back, builds the adapter and subscribes to its stream.
 * Each tap pushes the option's text resource id into that stream, which passes it to the view
 * model's select and dismisses the sheet. Because the view model is scoped to the activity, the
 * activity or its other fragments can observe the selection.
 */
package io.parking.core.ui.format

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.passportparking.mobile.buffaloroam.R
import io.reactivex.functions.Consumer
import io.parking.core.ViewIds
import io.parking.core.ui.base.SubjectAdapter
import java.io.Serializable

class OptionsBottomSheetFragment : BottomSheetDialogFragment() {

    private lateinit var options: List<Option>

    private lateinit var bottomSheetOptionsListViewModel: OptionsViewModel
    private lateinit var adapter: OptionsAdapter

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The cast requires the root view of fragment_item_list_dialog to be a RecyclerView.
        val recyclerView = view as RecyclerView

        recyclerView.layoutManager = LinearLayoutManager(context)

        // Scoped to the activity so the selection outlives this sheet; a null activity throws.
        bottomSheetOptionsListViewModel = ViewModelProviders.of(activity ?: throw Exception("Invalid Activity"))
            .get(OptionsViewModel::class.java)

        // Without arguments, options and adapter stay uninitialised and the list shows nothing;
        // entries in the stored list that are not Option are silently dropped.
        arguments?.let { bundle ->
            options = (bundle.getSerializable(ARG_OPTIONS) as List<*>).filterIsInstance<Option>()
            adapter = OptionsAdapter(options)
            recyclerView.adapter = adapter

            adapter.stream.subscribe(object : Consumer<Int> {
                override fun accept(textRes: Int) {
                    bottomSheetOptionsListViewModel.select(textRes)
                    dismiss()
                }
            })
        }
    }

    /**
     * The sheet is dismissed whenever it pauses, so it is not shown again when the screen resumes.
     */
    override fun onPause() {
        super.onPause()
        dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_item_list_dialog, container, false)
    }

    private inner class OptionsAdapter(private val options: List<Option>) : SubjectAdapter<Int>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_twofactor_list_dialog_item, parent, false)
            return OptionViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val holder = holder as OptionViewHolder
            val option = options[position]
            holder.bind(option)
        }

        override fun getItemCount(): Int {
            return options.size
        }

        inner class OptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(option: Option) {
                val text = itemView.findViewById<TextView>(ViewIds.text)
                text.text = getString(option.text)
                val image = itemView.findViewById<ImageView>(ViewIds.icon)
                image.setImageDrawable(ContextCompat.getDrawable(itemView.context, option.icon))

                // Only the text view is clickable; the text resource id serves as the option's
                // identifier, so two options with the same text cannot be told apart.
                text.setOnClickListener { getSubject().onNext(option.text) }
            }
        }
    }

    /**
     * Resource ids of a drawable and a string; Serializable so that a list of them fits in the
     * fragment arguments.
     */
    data class Option(
        val icon: Int,
        val text: Int
    ) : Serializable

    companion object Factory {
        private const val ARG_OPTIONS = "options"

        /**
         * Takes an ArrayList because putSerializable needs a Serializable value.
         */
        fun newInstance(options: ArrayList<Option>): OptionsBottomSheetFragment {
            return OptionsBottomSheetFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_OPTIONS, options)
                }
            }
        }
    }
}
