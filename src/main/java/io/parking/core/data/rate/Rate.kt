/*
 * Models the pricing that the rate endpoints return. A Rate holds block chains and shortcuts, and
 * its derived flags tell callers which kind of pricing it offers. Block, BlockChain and Shortcut
 * are plain values. Block.type() maps the free-form type string onto BlockType.
 */
package io.parking.core.data.rate

import org.threeten.bp.OffsetDateTime

/**
 * What parking costs in a zone, as priced at [createdAt]: chains of time blocks the user steps
 * through, and fixed-length [shortcuts]. Durations are in minutes.
 */
data class Rate(
    val createdAt: OffsetDateTime,
    val timezone: String,
    val currency: String,
    val isOpen: Boolean,
    val blockChains: List<BlockChain>?,
    val shortcuts: List<Shortcut>?,
    val minDuration: Long,
    val maxDuration: Long
) {
    val hasShortcuts: Boolean get() = !shortcuts.isNullOrEmpty()

    /**
     * True only when there are shortcuts but no chains, for example null or empty blockChains with
     * one shortcut; a rate with neither is false here.
     */
    val isShortcutsOnly: Boolean get() = blockChains.isNullOrEmpty() && hasShortcuts

    /**
     * A closed zone never has valid rates, even with prices listed; an open one needs at least one
     * chain or one shortcut.
     */
    val hasValidRates: Boolean get() = isOpen && (!blockChains.isNullOrEmpty() || hasShortcuts)

    /** Whether a zone's rate is asked for a vehicle (plate zones) or a space. */
    enum class Type {
        VEHICLE,
        SPACE
    }

    data class Shortcut(
        val name: String,
        val label: String,
        val description: String,
        val duration: Long,
        val parkingFee: Float
    )

    /**
     * Blocks taken in order; the last one repeats. The fee never goes past [maxFare].
     */
    data class BlockChain(
        val type: String,
        val maxFare: Float?,
        val blocks: List<Block>
    )

    /**
     * [increment] minutes for [parkingFee], bookable between [startTime] and [endTime] (local
     * "HH:mm", null for all day).
     */
    data class Block(
        val name: String,
        val label: String,
        val increment: Long,
        val parkingFee: Float,
        val startTime: String?,
        val endTime: String?,
        val type: String
    ) {
        /**
         * The match ignores case, so "fixed" or "Fixed" give FIXED; any other string falls back to
         * INCREMENTAL.
         */
        fun type(): BlockType = if (type.equals(BlockType.FIXED.name, true)) BlockType.FIXED else BlockType.INCREMENTAL
    }

    enum class BlockType {
        INCREMENTAL,
        FIXED
    }
}
