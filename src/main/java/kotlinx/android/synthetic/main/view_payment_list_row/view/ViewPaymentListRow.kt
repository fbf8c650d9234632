// The views of layout/view_payment_list_row.xml that the code reaches as synthetic properties of a row View
// (written out here: this build has no Kotlin Android Extensions plugin).
package kotlinx.android.synthetic.main.view_payment_list_row.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import io.parking.core.R

val View.cardName: TextView get() = findViewById<TextView>(R.id.cardName)!!
val View.cardImage: ImageView get() = findViewById<ImageView>(R.id.cardImage)!!
val View.expired: TextView get() = findViewById<TextView>(R.id.expired)!!
val View.updateButton: View get() = findViewById<View>(R.id.updateButton)!!
