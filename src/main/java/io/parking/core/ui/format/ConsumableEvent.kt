package io.parking.core.ui.format

/**
 * Used as a wrapper for data that is exposed via a LiveData that represents an event.
 */
open class ConsumableEvent<out T>(private val content: T? = null) {
    /**
     * Never reset, so every consume after the first returns null.
     */
    private var consumed = false

    /**
     * Returns the content and prevents its use again.
     */
    fun consume(): T? {
        return if (consumed) {
            null
        } else {
            consumed = true
            content
        }
    }

    /**
     * Returns the content, even if it has already been consumed.
     */
    fun peekContent(): T? = content

    /**
     * Equal only when both hold the same non-null content. Consumed state is ignored, and null
     * content never matches, not even itself.
     */
    override fun equals(other: Any?): Boolean {
        return when (other) {
            is ConsumableEvent<*> -> other.content != null && other.content == content
            else -> super.equals(other)
        }
    }

    override fun hashCode(): Int {
        return 31 * (content?.hashCode() ?: 0)
    }
}
