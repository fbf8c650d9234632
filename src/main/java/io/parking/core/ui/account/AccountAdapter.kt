/*
 * Holds the ordered section list and renders each section as a single text row. Binding attaches a
 * listener that publishes the tapped section to a subject, which the page subscribes to through
 * selections.
 */
package io.parking.core.ui.account

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import com.passportparking.mobile.buffaloroam.R
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.Locale

/**
 * The account page's rows, one per [AccountSection]; the resources row ([linkRow]) only when the
 * in-app links are on. A tap emits an [AccountItemEvent] on [selections].
 */
class AccountAdapter(
    private val locale: Locale,
    private val context: Context,
    linked: Boolean?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Each section carries the string resource used as its row text.
     */
    enum class AccountSection(@StringRes val title: Int) {
        PAYMENT(R.string.account_payments),
        VEHICLES(R.string.account_vehicles),
        RESOURCES(R.string.account_resources),
        ACCOUNT(R.string.account_settings),
        SUPPORT(R.string.account_support),
        PARKING_HISTORY(R.string.account_parking_history)
    }

    data class AccountItemEvent(val section: AccountSection)

    /**
     * A hot subject: taps made before anyone subscribes are dropped.
     */
    private val clicks = PublishSubject.create<Any>()

    /**
     * With linked true the list is PAYMENT, VEHICLES, PARKING_HISTORY, ACCOUNT, SUPPORT,
     * RESOURCES, six rows. Null or false leaves only the first five.
     */
    var items: MutableList<AccountSection> = mutableListOf(
        AccountSection.PAYMENT,
        AccountSection.VEHICLES,
        AccountSection.PARKING_HISTORY,
        AccountSection.ACCOUNT,
        AccountSection.SUPPORT
    ).apply { if (linked == true) add(linkRow()) }

    fun linkRow() = AccountSection.RESOURCES

    fun selections(): Observable<Any> = clicks

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
        LayoutInflater.from(context).inflate(R.layout.view_menu_item, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The row layout's root must be a TextView for the cast below. The first letter is
        // title-cased by locale, so under Turkish a leading "i" becomes "İ".
        val section = items[position]
        (holder.itemView as TextView).text =
            context.getString(section.title).replaceFirstChar { it.titlecase(locale) }
        // The listener is rebound on each bind, so a recycled view emits the section it now shows.
        holder.itemView.setOnClickListener { clicks.onNext(AccountItemEvent(section)) }
    }
}
