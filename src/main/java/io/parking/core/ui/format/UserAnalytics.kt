package io.parking.core.ui.format

import e.c.b_2
import io.parking.core.data.user.User

object UserAnalytics {
    fun identify(user: User) {
        // The id is passed as text and the name as "first last" with one space.
        e.c.e_2.b_2(user.id.toString(), user.email).run {
            g("${user.firstName} ${user.lastName}")
            b_2.d(e())
        }
    }

    fun reset() {
        b_2.e()
    }
}
