/*
 * Declares the Room queries for the stored user. LIMIT 1 reads return the one row or nothing.
 */
package io.parking.core.data.user

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

/**
 * The signed-in user; the table holds at most one row.
 */
@Dao
abstract class UserDao {

    @Query("SELECT id FROM users LIMIT 1")
    abstract fun getUserId(): Long?

    @Query("SELECT id FROM users LIMIT 1")
    abstract fun getUserIdLiveData(): LiveData<Long>

    /**
     * REPLACE lets a later fetch of the same id overwrite the row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(user: User)

    /**
     * Only a row whose updated is strictly greater than minUpdated counts, so an older row reads
     * as null.
     */
    @Query("SELECT * FROM users WHERE updated > :minUpdated LIMIT 1")
    abstract fun findUser(minUpdated: Long): LiveData<User>

    @Query("DELETE FROM users")
    abstract fun deleteUsers()

    @Query("SELECT * FROM users LIMIT 1")
    abstract fun getUser(): User?

    @Update
    abstract fun update(user: User)
}
