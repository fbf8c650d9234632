// The views of layout/view_wallet_list_row.xml that the code reaches as synthetic properties of a row View
// (written out here: this build has no Kotlin Android Extensions plugin).
package kotlinx.android.synthetic.main.view_wallet_list_row.view

import android.view.View
import android.widget.TextView
import io.parking.core.R

val View.walletName: TextView get() = findViewById<TextView>(R.id.walletName)!!
val View.balance: TextView get() = findViewById<TextView>(R.id.balance)!!
val View.errorInWallet: TextView get() = findViewById<TextView>(R.id.errorInWallet)!!
val View.walletUpdateButton: View get() = findViewById<View>(R.id.walletUpdateButton)!!
