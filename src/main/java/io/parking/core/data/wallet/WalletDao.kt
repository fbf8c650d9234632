/*
 * Room DAO for cached wallets. Its reads are LiveData that refresh on writes to the wallets table,
 * and its inserts replace any wallet with the same id.
 */
package io.parking.core.data.wallet

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface WalletDao {
    @Query("SELECT * From wallets WHERE id=:id")
    fun get(id: Long): LiveData<Wallet>

    @Query("SELECT * From wallets")
    fun getAll(): LiveData<List<Wallet>>

    @Delete
    fun delete(args: Wallet)

    @Update
    fun update(args: Wallet)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(args: Wallet): Long

    /**
     * Returns the row ids in the order the wallets were passed.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg args: Wallet): Array<Long>
}
