/*
 * Index a walletFlags list by ordinal, e.g. HAS_FUNDING_SOURCE reads position 2.
 */
package io.parking.core.data.quote

/**
 * The meaning of each position in [walletFlags].
 */
enum class WalletFlagsOrder {
    RECHARGE_REQUIRED,
    AUTO_RECHARGE_ENABLED,
    HAS_FUNDING_SOURCE
}
