/*
 * A three-state SMS preference whose value is the text form of a nullable boolean, with parsers
 * from strings and from booleans.
 */
package io.parking.core.data.user

enum class SmsPreferences(val value: String) {
    NEVER_SET("null"),
    ENABLED("true"),
    DISABLED("false");

    companion object {
        /**
         * Matching is exact, so any other text, such as "null", "TRUE" or "yes", gives NEVER_SET.
         */
        fun parse(customValue: String) = when (customValue) {
            ENABLED.value -> ENABLED
            DISABLED.value -> DISABLED
            else -> NEVER_SET
        }

        /**
         * Gives only ENABLED or DISABLED, never NEVER_SET.
         */
        fun parse(enabled: Boolean) = when (enabled) {
            true -> ENABLED
            else -> DISABLED
        }
    }
}
