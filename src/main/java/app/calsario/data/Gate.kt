package app.calsario.data

import android.content.Context
import androidx.room.Room
import app.calsario.loop.AttemptBook
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Process-wide holder so the service and the Activity share one Room handle and
 * the persisted book, plus a single serial executor for durable mutations.
 */
object Gate {
    /**
     * Volatile, so a write on one thread is seen by others without locking.
     */
    @Volatile var running: Boolean = false
    /** The single serial queue for Gate mutations and persists. */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /** Volatile, so no thread sees the handle before the database is built. */
    @Volatile private var holder: GateDatabase? = null

    fun database(context: Context): GateDatabase =
        holder ?: synchronized(this) {
            // The second null check under the lock stops two callers from building two databases.
            holder ?: Room.databaseBuilder(
                context.applicationContext,
                GateDatabase::class.java,
                "calsario.db",
            )
                // Service + Activity may touch it, including from the main thread.
                .allowMainThreadQueries()
                .build()
                .also { holder = it }
        }

    /**
     * Each call wraps the same shared database in a new RoomBook.
     */
    fun book(context: Context): AttemptBook = RoomBook(database(context))
}
