/*
 * Room converters that keep offers, offer lists and cards as Gson JSON text and read them back.
 */
package io.parking.core.data.wallet

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.parking.core.data.payments.cards.Card

object WalletTypeConverter {

    @TypeConverter
    @JvmStatic
    fun fromArrayList(data: ArrayList<Offer>?): String? {
        // Gson turns a null list into the text null rather than a null column value.
        return Gson().toJson(data)
    }

    @TypeConverter
    @JvmStatic
    fun fromString(data: String?): ArrayList<Offer>? {
        // The anonymous TypeToken subclass keeps the ArrayList<Offer> type at runtime, so Gson
        // builds Offer elements instead of generic maps.
        val listType = object : TypeToken<ArrayList<Offer>>() {

        }.type
        return Gson().fromJson<ArrayList<Offer>>(data, listType)
    }
    @TypeConverter
    @JvmStatic
    fun fromCard(card: Card?): String{
        // A null card is likewise written as the text null.
        return Gson().toJson(card)
    }

    @TypeConverter
    @JvmStatic
    fun cardFromJson (json: String?): Card? {
        val type = object : TypeToken<Card>() {}.type
        return Gson().fromJson(json, type)
    }


    @TypeConverter
    @JvmStatic
    fun fromOffer(offer: Offer?): String? {
      return Gson().toJson(offer)
    }

    @TypeConverter
    @JvmStatic
    fun fromOfferString(jsonString: String?): Offer {
        val type = object: TypeToken<Offer>(){}.type
        return Gson().fromJson(jsonString, type)
    }
}
