/*
 * One queued device event tied to its attempt. The segment fields may be null, and acked set to
 * true keeps the row out of OutboxDao.pending.
 */
package app.calsario.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "outbox")
data class OutboxRow(
    @PrimaryKey @ColumnInfo(name = "event_id") val eventId: String,
    @ColumnInfo(name = "attempt_id") val attemptId: String,
    @ColumnInfo(name = "event_type") val eventType: String,
    val sequence: Long,
    @ColumnInfo(name = "observed_at") val observedAt: String,
    @ColumnInfo(name = "segment_index") val segmentIndex: Int?,
    @ColumnInfo(name = "segment_count") val segmentCount: Int?,
    @ColumnInfo(name = "error_code") val errorCode: String,
    val acked: Boolean,
)
