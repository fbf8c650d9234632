/*
 * Converts a session's card, wallet, space, zone and vehicle to JSON text for Room and back. Each
 * pair uses the same ApiGson.gson in both directions, so whatever naming or adapters it has apply
 * equally when writing and reading. Every converter maps null to null, so an absent object is
 * stored as SQL NULL rather than as JSON text. @JvmStatic exposes each function as a static method
 * of the object for Room to call.
 */
package io.parking.core.data.db

import androidx.room.TypeConverter
import io.parking.core.data.api.ApiGson
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.space.Space
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.zone.Zone

/**
 * A session's card, wallet, space, zone and vehicle are each kept as JSON in one column.
 */
object SessionTypeConverter {
    /**
     * Gson writes the whole Card object, so the column holds every field Gson serializes, not only
     * the id.
     */
    @TypeConverter
    @JvmStatic
    fun fromCard(card: Card?): String? = card?.let { ApiGson.gson.toJson(it) }

    @TypeConverter
    @JvmStatic
    fun cardFromJson(json: String?): Card? = json?.let { ApiGson.gson.fromJson(it, Card::class.java) }

    @TypeConverter
    @JvmStatic
    fun fromWallet(wallet: Wallet?): String? = wallet?.let { ApiGson.gson.toJson(it) }

    @TypeConverter
    @JvmStatic
    fun walletFromJson(json: String?): Wallet? = json?.let { ApiGson.gson.fromJson(it, Wallet::class.java) }

    @TypeConverter
    @JvmStatic
    fun fromSpace(space: Space?): String? = space?.let { ApiGson.gson.toJson(it) }

    @TypeConverter
    @JvmStatic
    fun spaceFromJson(json: String?): Space? = json?.let { ApiGson.gson.fromJson(it, Space::class.java) }

    @TypeConverter
    @JvmStatic
    fun fromZone(zone: Zone?): String? = zone?.let { ApiGson.gson.toJson(it) }

    @TypeConverter
    @JvmStatic
    fun zoneFromJson(json: String?): Zone? = json?.let { ApiGson.gson.fromJson(it, Zone::class.java) }

    /**
     * On reading, Gson skips JSON names the class no longer has, so an older stored vehicle still
     * loads.
     */
    @TypeConverter
    @JvmStatic
    fun fromVehicle(vehicle: Vehicle?): String? = vehicle?.let { ApiGson.gson.toJson(it) }

    @TypeConverter
    @JvmStatic
    fun vehicleFromJson(json: String?): Vehicle? = json?.let { ApiGson.gson.fromJson(it, Vehicle::class.java) }
}
