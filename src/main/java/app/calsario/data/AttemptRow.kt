/*
 * One stored attempt keyed by attempt_id. RoomBook maps it to and from LocalAttempt, but sequence
 * and updated_at exist only here, so those two columns are managed by RoomBook itself.
 */
package app.calsario.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "attempts")
data class AttemptRow(
    @PrimaryKey @ColumnInfo(name = "attempt_id") val attemptId: String,
    val started: Boolean,
    @ColumnInfo(name = "unknown_queued") val unknownQueued: Boolean,
    @ColumnInfo(name = "sent_parts") val sentParts: Int,
    val state: String,
    @ColumnInfo(name = "masked_to") val maskedTo: String,
    @ColumnInfo(name = "error_code") val errorCode: String,
    val sequence: Long,
    @ColumnInfo(name = "updated_at") val updatedAt: Long,
)
