/*
 * Declares the Room database: ten entity classes and one abstract getter per DAO, which
 * ParkingDb_Impl fills in.
 */
package io.parking.core.data.db

import androidx.room.Database
import androidx.room.RoomDatabase
import io.parking.core.data.query.PageQuery
import io.parking.core.data.query.QueryDao
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionDao
import io.parking.core.data.space.Space
import io.parking.core.data.space.SpaceAvailability
import io.parking.core.data.space.SpaceDao
import io.parking.core.data.termsconditions.TermsAndConditions
import io.parking.core.data.termsconditions.TermsAndConditionsDao
import io.parking.core.data.user.User
import io.parking.core.data.user.UserDao
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletDao
import io.parking.core.data.wallet.WalletTransactionDao
import io.parking.core.data.zone.Zone
import io.parking.core.data.zone.ZoneAvailability
import io.parking.core.data.zone.ZoneDao

/**
 * The app's local cache of server data. Build it with
 * `Room.databaseBuilder(context, ParkingDb::class.java, "parking.db")`; [ParkingDb_Impl] is its
 * implementation.
 */
@Database(
    entities = [Session::class, Space::class, SpaceAvailability::class, ZoneAvailability::class,
        TermsAndConditions::class, Wallet::class, Wallet.Transaction::class, Zone::class, User::class,
        PageQuery::class],
    version = 1,
    exportSchema = false
)
/**
 * ParkingDb_Impl's table SQL and invalidation list must name the same ten tables, and its Delegate
 * version must match version 1 here.
 */
abstract class ParkingDb : RoomDatabase() {
    /**
     * Each getter returns the same DAO instance on every call for the life of the database.
     */
    abstract fun sessionDao(): SessionDao
    abstract fun spaceDao(): SpaceDao
    abstract fun zoneDao(): ZoneDao
    abstract fun termsAndConditionsDao(): TermsAndConditionsDao
    abstract fun walletDao(): WalletDao
    abstract fun walletTransactionDao(): WalletTransactionDao
    abstract fun userDao(): UserDao
    abstract fun queryDao(): QueryDao
}
