/*
 * Logs the given user in to Helpshift with their id, email and full name, and logs them out on
 * reset.
 */
package io.parking.core.ui.format

import com.helpshift.Core
import io.parking.core.data.user.User

object UserAnalytics {
    fun identify(user: User) {
        com.helpshift.HelpshiftUser.Builder(user.id.toString(), user.email).run {
            setName("${user.firstName} ${user.lastName}")
            Core.login(build())
        }
    }

    fun reset() {
        Core.logout()
    }
}
