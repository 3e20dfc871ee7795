/*
 * Room access to queued device events. Pending rows come back unacked and in ascending sequence,
 * and acking only flags a row, so rows remain until clear.
 */
package app.calsario.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface OutboxDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(row: OutboxRow)

    @Query("SELECT * FROM outbox WHERE acked = 0 ORDER BY sequence ASC")
    fun pending(): List<OutboxRow>

    @Query("UPDATE outbox SET acked = 1 WHERE event_id = :id")
    fun ack(id: String)

    @Query("DELETE FROM outbox")
    fun clear()
}
