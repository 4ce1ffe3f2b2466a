/*
 * Persists at most one command per feature, using three preference keys per feature. announceStart
 * writes a command, and peekPending returns it while it is unhandled and within the wait window.
 * claim marks it handled, and clear removes all three keys. Every step runs under one shared lock
 * and writes with a synchronous commit.
 */
package com.example.vidoclient.common.appforeground

import android.content.Context

/**
 * Keeps one pending UI command per feature in shared preferences, with a
 * handled flag and a creation time that expires after [MAX_WAIT_MS].
 */
object PendingUiActionStore {
    const val SCREEN_BROADCAST = "screen_broadcast_native"
    const val SCREEN_AREA_BROADCAST = "screen_area_broadcast_native"
    const val CAMERA_BROADCAST = "camera_broadcast_native"
    const val SAMPLE_STUDENT_VIEW = "sample_student_view_native"

    private const val PREF_NAME = "vido_pending_ui_actions"
    /**
     * Two hours in milliseconds: 2 × 60 × 60 × 1000 = 7,200,000.
     */
    private const val MAX_WAIT_MS = 2L * 60L * 60L * 1000L
    /**
     * Kotlin's synchronized is reentrant, so claim can call peekPending and peekPending can call
     * clear while each already holds this lock.
     */
    private val lock = Any()

    private fun commandKey(feature: String): String = "${feature}_command"
    private fun handledKey(feature: String): String = "${feature}_handled"
    private fun timeKey(feature: String): String = "${feature}_created_at"

    fun announceStart(context: Context, feature: String, command: String): Boolean = synchronized(lock) {
        // Returns true only when a new entry is written and the commit succeeds.
        if (feature.isBlank() || command.isBlank()) return@synchronized false

        val prefs = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val existingCommand = prefs.getString(commandKey(feature), null)
        // A missing time reads as 0, so now − 0 falls outside the window and the command is
        // rewritten.
        val existingTime = prefs.getLong(timeKey(feature), 0L)
        val now = System.currentTimeMillis()

        // The same command stored within the wait window is left untouched.
        if (existingCommand == command && now - existingTime in 0..MAX_WAIT_MS) {
            return@synchronized false
        }

        // Writing resets handled to false. A different command, or the same one after expiry,
        // therefore becomes pending again even if the earlier one was claimed.
        prefs.edit()
            .putString(commandKey(feature), command)
            .putBoolean(handledKey(feature), false)
            .putLong(timeKey(feature), now)
            .commit()
    }

    fun peekPending(context: Context, feature: String): String? = synchronized(lock) {
        val prefs = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val command = prefs.getString(commandKey(feature), null) ?: return@synchronized null
        if (prefs.getBoolean(handledKey(feature), false)) return@synchronized null

        val now = System.currentTimeMillis()
        val createdAt = prefs.getLong(timeKey(feature), 0L)
        // Example: an entry created 7,300,000 ms ago is outside 0..7,200,000, so its keys are
        // removed. A clock set back gives a negative difference, and that entry is cleared too.
        if (createdAt <= 0L || now - createdAt !in 0..MAX_WAIT_MS) {
            clear(context, feature)
            return@synchronized null
        }
        command
    }

    fun claim(context: Context, feature: String, command: String): Boolean = synchronized(lock) {
        // Only the exact command still pending can be claimed. A replaced, handled or expired
        // command returns false without being marked.
        if (peekPending(context, feature) != command) return@synchronized false
        context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(handledKey(feature), true)
            .commit()
    }

    fun clear(context: Context, feature: String) {
        synchronized(lock) {
            context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(commandKey(feature))
                .remove(handledKey(feature))
                .remove(timeKey(feature))
                .commit()
        }
    }

    /** Clears the pending actions of every viewer feature except [keepFeature]. */
    fun clearOtherViewers(context: Context, keepFeature: String) {
        // Passing a name that matches none of the four constants clears all four.
        listOf(SCREEN_BROADCAST, SCREEN_AREA_BROADCAST, CAMERA_BROADCAST, SAMPLE_STUDENT_VIEW)
            .filterNot { it == keepFeature }
            .forEach { clear(context, it) }
    }
}
