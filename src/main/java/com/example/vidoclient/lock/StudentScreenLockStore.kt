/*
 * Persists the screen-lock flag and its message in a private SharedPreferences file so the lock
 * lasts across process restarts; StudentScreenLockManager writes it in show and hide and reads it
 * in restoreIfNeeded.
 */
package com.example.vidoclient.lock

import android.content.Context

object StudentScreenLockStore {
    private const val PREF_NAME = "vido_screen_lock_state"
    private const val KEY_LOCKED = "locked"
    private const val KEY_MESSAGE = "message"

    /**
     * Always writes both keys, so unlocking without a message resets the stored text to the
     * default; apply saves asynchronously.
     */
    fun setLocked(context: Context, locked: Boolean, message: String = "Màn hình đang được giáo viên khóa") {
        context.applicationContext
            .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_LOCKED, locked)
            .putString(KEY_MESSAGE, message)
            .apply()
    }

    fun isLocked(context: Context): Boolean {
        return context.applicationContext
            .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_LOCKED, false)
    }

    /**
     * Falls back to the default text when the key is absent.
     */
    fun getMessage(context: Context): String {
        return context.applicationContext
            .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(KEY_MESSAGE, "Màn hình đang được giáo viên khóa")
            ?: "Màn hình đang được giáo viên khóa"
    }
}
