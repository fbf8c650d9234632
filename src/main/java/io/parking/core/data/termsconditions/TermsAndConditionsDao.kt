/*
 * Room access to stored terms documents. The three queries on updated are identical and differ
 * only in what they return: a Single, a blocking list or LiveData, each holding the documents
 * stored after updated.
 */
package io.parking.core.data.termsconditions

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import io.reactivex.Single

@Dao
abstract class TermsAndConditionsDao {

    /**
     * A blocking read that returns null when the id is absent; the repository calls it on diskIO
     * to decide whether a fetched document is newer.
     */
    @Query("SELECT * FROM terms WHERE id = :id")
    abstract fun get(id: String): TermsAndConditions?

    @Query("SELECT * FROM terms WHERE updated > :updated")
    abstract fun getAll(updated: Long): Single<List<TermsAndConditions>>

    @Query("SELECT * FROM terms WHERE updated > :updated")
    abstract fun getAllTerms(updated: Long): List<TermsAndConditions>

    @Query("SELECT * FROM terms WHERE updated > :updated")
    abstract fun getDocuments(updated: Long): LiveData<List<TermsAndConditions>>

    @Delete
    abstract fun delete(terms: TermsAndConditions)

    @Update
    abstract fun update(terms: TermsAndConditions)

    /**
     * REPLACE keeps one row per document id, so a newer version overwrites the older one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(terms: TermsAndConditions): Long

    @Query("DELETE FROM terms WHERE id=:id")
    abstract fun delete(id: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(vararg terms: TermsAndConditions): Array<Long>
}
