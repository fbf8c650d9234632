/*
 * Describes one banner for NotificationQueue, with factory presets for the info, error, warning
 * and success styles. hide removes the banner from the queue held in its queue field. doAction
 * receives the banner itself, so an action can hide or change it. The companion's create functions
 * all forward to MessageBannerFactory.
 */
package io.parking.core.ui.widgets.notification

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import com.passportparking.mobile.buffaloroam.R

/**
 * A message shown as a banner at the top of the screen by [NotificationQueue]. Either a text
 * banner (background, tint, icon) or a banner inflated from [layout]. Tapping it runs [doAction],
 * which hides it unless replaced.
 */
class MessageBanner(
        val message: String = "",
        @DrawableRes val background: Int = R.drawable.notification_background_primary,
        @ColorRes val backgroundTint: Int = R.color.colorAccent,
        @DrawableRes val icon: Int? = null,
        var doAction: (MessageBanner) -> Unit = { it.hide() },
        @ColorRes val actionColor: Int = R.color.onAccent,
        @LayoutRes val layout: Int? = null,
        val tag: String? = null
) {
    // Visible only inside the module; while it is null, hide does nothing.
    internal var queue: NotificationQueue? = null

    fun hide() {
        queue?.remove(this)
    }

    /** Runs [action] when the banner is tapped, then hides it. */
    fun setOnAction(action: () -> Unit) {
        // The action runs before the banner hides; if the action throws, the banner stays.
        doAction = { action(); it.hide() }
    }

    // Same as setOnAction.
    fun setAction(action: () -> Unit) = setOnAction(action)

    companion object {
        val factory = MessageBannerFactory

        fun create(message: String) = MessageBannerFactory.create(message)
        fun createBanner(message: String) = MessageBannerFactory.create(message)
        fun createInfo(message: String) = MessageBannerFactory.createInfo(message)
        fun createError(message: String) = MessageBannerFactory.createError(message)
        fun createWarning(message: String) = MessageBannerFactory.createWarning(message)
        fun createSuccess(message: String) = MessageBannerFactory.createSuccess(message)
    }
}

object MessageBannerFactory {
    /**
     * Default styling: primary background, accent tint and no icon.
     */
    fun create(message: String) = MessageBanner(message)
    fun createInfo(message: String) = MessageBanner(message, icon = R.drawable.ic_info_black_24dp)
    /**
     * The error and warning presets share the warning icon and differ only in tint.
     */
    fun createError(message: String) = MessageBanner(message, backgroundTint = R.color.error, icon = R.drawable.ic_warning)
    fun createWarning(message: String) = MessageBanner(message, backgroundTint = R.color.warn, icon = R.drawable.ic_warning)
    fun createSuccess(message: String) = MessageBanner(message, backgroundTint = R.color.success, icon = R.drawable.ic_check)
}
