/*
 * Exposes a shared Unit value to Java as UnitHolder.getUnit().
 */
@file:JvmName("UnitHolder")

package io.parking.core.utils

val unit: Unit = Unit
