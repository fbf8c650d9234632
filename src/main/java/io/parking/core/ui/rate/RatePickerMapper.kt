/*
 * Converts the app's Rate into the rate picker's RatePickerRate, field by field, so the picker
 * never sees the app's own model. toRatePickerRate drives the walk: it maps each block chain, each
 * chain maps each of its blocks, and each shortcut is mapped on its own.
 */
package io.parking.core.ui.rate

import io.parking.core.data.rate.Rate
import io.passportlabs.ui.ratepicker.RatePickerRate

/**
 * Fields are renamed on the way: name becomes id, label becomes name, increment becomes duration
 * and parkingFee becomes cost. type is sent as the name of type()'s result.
 */
fun Rate.Block.toRatePickerBlock() = RatePickerRate.Block(
    id = name,
    name = label,
    duration = increment,
    cost = parkingFee,
    startTime = startTime,
    endTime = endTime,
    type = type().name
)

fun Rate.BlockChain.toRatePickerBlockChain() = RatePickerRate.BlockChain(
    type = type,
    maxFare = maxFare,
    blocks = blocks.map { it.toRatePickerBlock() }
)

/**
 * Null blockChains or shortcuts stay null rather than turning into empty lists. createdAt is
 * passed as its toString text.
 */
fun Rate.toRatePickerRate() = RatePickerRate(
    blockChains = blockChains?.map { it.toRatePickerBlockChain() },
    currency = currency,
    shortcuts = shortcuts?.map { it.toRatePickerShortcut() },
    timezone = timezone,
    isOpen = this.isOpen,
    createdAt = createdAt.toString(),
    minDuration = minDuration,
    maxDuration = maxDuration
)

fun Rate.Shortcut.toRatePickerShortcut() = RatePickerRate.Shortcut(
    name = name,
    duration = duration,
    description = description,
    parkingFee = parkingFee,
    label = label
)
