/*
 * Room database, version 1, holding the outbox and attempts tables; Gate builds one shared
 * instance.
 */
package app.calsario.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [OutboxRow::class, AttemptRow::class], version = 1, exportSchema = false)
abstract class GateDatabase : RoomDatabase() {
    abstract fun outbox(): OutboxDao
    abstract fun attempts(): AttemptDao
}
