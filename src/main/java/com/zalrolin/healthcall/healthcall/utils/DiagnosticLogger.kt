/*
 * Keeps the 250 most recent diagnostic events in memory and mirrors them to a JSON Lines file in
 * the app's files directory. init must run first: it sets the file and reloads earlier lines, and
 * until then every append is dropped. Each append trims the deque under the lock and hands a full
 * snapshot to one background thread, which rewrites the file through a temporary copy. clear
 * deletes the file on that same thread, so file operations run in the order they were submitted.
 * entries returns the events newest first.
 */
package com.zalrolin.healthcall.healthcall.utils

import android.content.Context

import java.io.File
import java.util.ArrayDeque
import java.util.concurrent.Executors

import org.json.JSONObject

object DiagnosticLogger {
    private const val FILE_NAME = "diagnostics.jsonl"
    private const val MAX_EVENTS = 250

    /**
     * Guards both events and file; every read or change of either happens inside
     * synchronized(lock).
     */
    private val lock = Any()
    private val events = ArrayDeque<DiagnosticEvent>()
    /**
     * A single thread, so persist and delete jobs run one at a time in queue order.
     */
    private val writer = Executors.newSingleThreadExecutor()
    private var file: File? = null

    fun init(context: Context) {
        synchronized(lock) {
            // Later calls are ignored once the file is set.
            if (file != null) return
            file = File(context.filesDir, FILE_NAME)
            // Read errors are swallowed, and lines that fail to parse are skipped; appendInMemory
            // keeps only the last 250 lines that were read.
            runCatching {
                file?.takeIf { it.exists() }?.useLines { lines ->
                    lines.mapNotNull(::toDiagnosticEvent).forEach(::appendInMemory)
                }
            }
        }
    }

    fun info(source: String, event: String, detail: String? = null) =
        append("INFO", source, event, detail)

    fun warning(source: String, event: String, detail: String? = null) =
        append("WARN", source, event, detail)

    fun error(source: String, event: String, detail: String? = null) =
        append("ERROR", source, event, detail)

    fun entries(): List<DiagnosticEvent> = synchronized(lock) {
        // Returns a reversed copy, so the newest event comes first and callers never hold the live
        // deque.
        events.toList().asReversed()
    }

    fun clear() {
        val target = synchronized(lock) {
            events.clear()
            file
        }
        // Before init there is no file, so only memory is cleared.
        target ?: return
        writer.execute {
            runCatching { target.delete() }
        }
    }

    private fun append(level: String, source: String, event: String, detail: String?) {
        synchronized(lock) {
            // Before init the event is dropped entirely, not even kept in memory.
            val target = file ?: return
            appendInMemory(
                DiagnosticEvent(
                    timestampMillis = System.currentTimeMillis(),
                    level = level,
                    source = source,
                    event = event,
                    detail = detail,
                ),
            )
            // The copy is taken and queued under the lock, so the writer thread never reads the
            // deque while it changes and the copies are written in the order they were taken.
            val snapshot = events.toList()
            writer.execute { persist(target, snapshot) }
        }
    }

    private fun appendInMemory(event: DiagnosticEvent) {
        events.addLast(event)
        // Drops the oldest entries: with 250 stored, adding one removes the first and the size
        // stays at 250.
        while (events.size > MAX_EVENTS) events.removeFirst()
    }

    // Writes to a temporary file first, then replaces the target
    private fun persist(target: File, snapshot: List<DiagnosticEvent>) {
        runCatching {
            val temporaryFile = File(target.parentFile, "$FILE_NAME.tmp")
            temporaryFile.bufferedWriter().use { writer ->
                snapshot.forEach { event ->
                    writer.append(event.toJson()).append('\n')
                }
            }
            // If the rename does not succeed, the content is copied over the target instead; any
            // failure is swallowed by runCatching.
            if (!temporaryFile.renameTo(target)) {
                temporaryFile.copyTo(target, overwrite = true)
                temporaryFile.delete()
            }
        }
    }

    private fun DiagnosticEvent.toJson(): String = JSONObject().apply {
        put("timestampMillis", timestampMillis)
        put("level", level)
        put("source", source)
        put("event", event)
        // A null detail is omitted, and toDiagnosticEvent reads a missing or blank detail back as
        // null.
        detail?.let { put("detail", it) }
    }.toString()

    /**
     * Yields null for a line that is not valid JSON or lacks a required field, so init skips it.
     */
    private fun toDiagnosticEvent(line: String): DiagnosticEvent? = runCatching {
        val json = JSONObject(line)
        DiagnosticEvent(
            timestampMillis = json.getLong("timestampMillis"),
            level = json.getString("level"),
            source = json.getString("source"),
            event = json.getString("event"),
            detail = json.optString("detail").takeIf { it.isNotBlank() },
        )
    }.getOrNull()
}
