/*
 * Room access to the attempts table, keyed by attempt_id. Writes replace the whole row, so callers
 * must supply every column, including sequence.
 */
package app.calsario.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AttemptDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(row: AttemptRow)

    @Query("SELECT * FROM attempts WHERE attempt_id = :id")
    fun get(id: String): AttemptRow?

    @Query("SELECT * FROM attempts ORDER BY updated_at DESC")
    fun latest(): List<AttemptRow>

    @Query("DELETE FROM attempts")
    fun clear()
}
