package io.parking.core.utils.crashreporting

import timber.log.Timber

/**
 * Keeps breadcrumbs for crash reports (what the user entered before a failure). No crash service
 * is linked into this build, so they go to the log.
 */
class CrashlyticsCrashReporter {
    fun log(message: String?) {
        Timber.i("crash breadcrumb: %s", message)
    }
}
