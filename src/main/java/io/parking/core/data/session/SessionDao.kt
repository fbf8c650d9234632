/*
 * Room access to the cached sessions table. Reads come back as LiveData or an Rx Observable that
 * emit again when the table changes, and writes replace rows by id.
 */
package io.parking.core.data.session

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import io.reactivex.Observable
import org.threeten.bp.OffsetDateTime

@Dao
abstract class SessionDao {

    @Query("DELETE FROM sessions WHERE id = ?")
    abstract fun deleteById(id: Long)

    @Query("DELETE FROM sessions")
    abstract fun deleteSessions()

    /**
     * Active means ending strictly after the given time, compared through SQLite datetime(); the
     * newest start comes first.
     */
    @Query("SELECT * FROM sessions WHERE datetime(sessions.endTime) > datetime(:date) ORDER BY datetime(startTime) DESC")
    abstract fun getActiveSessions(date: OffsetDateTime): LiveData<List<Session>?>

    @Query("SELECT * FROM sessions WHERE datetime(sessions.endTime) > datetime(:date) ORDER BY datetime(startTime) DESC")
    abstract fun getActiveSessionsFlowable(date: OffsetDateTime): Observable<List<Session>>

    /**
     * Compares with SQLite's own current time in UTC rather than a passed time; a session ending
     * exactly at the compared time is in neither this list nor the active one.
     */
    @Query("SELECT * FROM sessions WHERE datetime(sessions.endTime) < datetime('now') ORDER BY datetime(startTime) DESC")
    abstract fun getExpiredSessions(): LiveData<List<Session>?>

    @Query("SELECT * FROM sessions WHERE id = :id")
    abstract fun getSession(id: Long): LiveData<Session?>

    @Query("SELECT * FROM sessions ORDER BY datetime(startTime) DESC")
    abstract fun getSessions(): LiveData<List<Session>?>

    /**
     * REPLACE overwrites a stored session with the same id, as both insert overloads do.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun save(session: Session)

    @Delete
    abstract fun delete(session: Session)

    @Update
    abstract fun update(session: Session)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(session: Session): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(vararg sessions: Session): Array<Long>
}
