/*
 * Shows the splash layout and hosts one Conductor router in the router_content frame, with a
 * SplashController as its starting screen.
 */
package io.parking.core.ui.activities

import android.os.Bundle
import android.widget.FrameLayout
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.ViewIds
import io.parking.core.ui.base.BaseActivity
import io.parking.core.ui.upgrade.SplashController

class SplashActivity : BaseActivity() {

    override fun screenName() = "splash"

    private lateinit var router: Router

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // The router is always attached without restoring previous state
        router = Conductor.attachRouter(
            this, findViewById<FrameLayout>(ViewIds.router_content), null
        )
        // A fresh router is attached with no saved state, so setRoot runs on every creation and
        // SplashController is its only backstack entry.
        router.setRoot(RouterTransaction.with(SplashController()))

    }
}
