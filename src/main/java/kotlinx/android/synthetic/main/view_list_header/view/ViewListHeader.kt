// The views of layout/view_list_header.xml that the code reaches as synthetic properties of a row View
// (written out here: this build has no Kotlin Android Extensions plugin).
package kotlinx.android.synthetic.main.view_list_header.view

import android.view.View
import android.widget.TextView
import io.parking.core.R

val View.headerText: TextView get() = findViewById<TextView>(R.id.headerText)!!
