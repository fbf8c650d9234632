/*
 * Extension checks on SmsPreferences, each a plain equality test against a single enum constant.
 */
package io.parking.core.data.user

/**
 * NEVER_SET is neither enabled nor disabled, so both isEnabled and isDisabled return false for it.
 */
fun SmsPreferences.isNeverSet() = this == SmsPreferences.NEVER_SET

fun SmsPreferences.isEnabled() = this == SmsPreferences.ENABLED

fun SmsPreferences.isDisabled() = this == SmsPreferences.DISABLED
