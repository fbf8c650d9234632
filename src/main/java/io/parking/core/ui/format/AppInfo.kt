/*
 * Reports the context's package name and a hard-coded version code.
 */
package io.parking.core.ui.format

import android.content.Context

class AppInfo(private val context: Context) {
    val packageName: String get() = context.packageName

    val versionCode get() = 57
}
