/*
 * Sets up the settings toolbar: its title, a back icon and that icon's accessibility description.
 */
package io.parking.core.ui.settings

import android.app.Activity
import android.content.ContextWrapper
import androidx.appcompat.widget.Toolbar
import com.passportparking.mobile.buffaloroam.R

/** A back arrow that goes back as the system key does, and the settings title. */
fun Toolbar.setupToolbar() {
    setTitle(R.string.settings)
    setNavigationIcon(R.drawable.ic_arrow_back)
    setNavigationContentDescription(R.string.content_description_back_button)
    setNavigationOnClickListener {
        // The toolbar's context may wrap the activity, so the chain of base contexts is walked
        // until an Activity turns up; if none is found, the tap does nothing.
        generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<Activity>().firstOrNull()?.onBackPressed()
    }
}
