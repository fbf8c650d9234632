/*
 * Room DAO for cached wallet transactions. It is shaped like WalletDao, plus deleteAll, which
 * empties the table.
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
interface WalletTransactionDao {
    @Query("DELETE FROM wallet_transactions")
    fun deleteAll()

    @Query("SELECT * From wallet_transactions")
    fun getAll(): LiveData<List<Wallet.Transaction>>

    @Delete
    fun delete(args: Wallet.Transaction)

    @Update
    fun update(args: Wallet.Transaction)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(args: Wallet.Transaction): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg args: Wallet.Transaction): Array<Long>
}
