/*
 * Pins one teacher server id in app-private preferences, together with the last host and port used
 * to reach it. rememberSelection overwrites the pin unconditionally. updateEndpointIfMatching
 * refreshes only host and port, and only for the already pinned id. confirmWelcome stores a first
 * id or re-confirms the same one, but refuses a different id. Id comparisons ignore case, and
 * writes use apply, so they are not synchronous.
 */
package com.example.vidoclient.network.discovery

import android.content.Context
import android.content.SharedPreferences

import com.example.vidoclient.network.TeacherInfo

/**
 * Persists the last known-good classroom endpoint together with the teacher identity
 * (server id) it belongs to.
 */
object TeacherIdentityStore {
    private const val PREF_NAME = "vido_client_state"
    private const val KEY_SERVER_ID = "last_server_id"
    private const val KEY_HOST = "last_host"
    private const val KEY_PORT = "last_port"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * A blank result means nothing is pinned, and the other methods treat it that way.
     */
    fun savedServerId(context: Context): String =
        prefs(context).getString(KEY_SERVER_ID, "").orEmpty().trim()

    /**
     * This overwrites any existing pin, unlike confirmWelcome. It returns false without writing
     * when the id or ip is blank or the port is outside 1..65535.
     */
    fun rememberSelection(context: Context, teacher: TeacherInfo): Boolean {
        if (teacher.serverId.isBlank() || teacher.ip.isBlank() || teacher.port !in 1..65535) return false
        prefs(context)
            .edit()
            .putString(KEY_SERVER_ID, teacher.serverId)
            .putString(KEY_HOST, teacher.ip)
            .putInt(KEY_PORT, teacher.port)
            .apply()
        return true
    }

    fun updateEndpointIfMatching(context: Context, teacher: TeacherInfo): Boolean {
        val saved = savedServerId(context)
        if (saved.isBlank() || !saved.equals(teacher.serverId, ignoreCase = true)) return false
        // The endpoint is updated only for the already pinned identity.
        if (teacher.ip.isBlank() || teacher.port !in 1..65535) return false
        val current = prefs(context)
        val knownHost = current.getString(KEY_HOST, "")
        // The 19100 default only matters for this comparison; with no host stored, "" never equals
        // a non-blank ip, so the write still happens.
        val knownPort = current.getInt(KEY_PORT, 19100)
        if (knownHost != teacher.ip || knownPort != teacher.port) {
            current.edit().putString(KEY_HOST, teacher.ip).putInt(KEY_PORT, teacher.port).apply()
        }
        // True means the identity matched, even when host and port were unchanged and nothing was
        // written.
        return true
    }

    fun confirmWelcome(context: Context, serverId: String, host: String, port: Int): Boolean {
        // Only the id is trimmed; the host is stored exactly as passed.
        val verifiedId = serverId.trim()
        if (verifiedId.isBlank() || host.isBlank() || port !in 1..65535) return false
        val previousId = savedServerId(context)
        if (previousId.isNotBlank() && !previousId.equals(verifiedId, ignoreCase = true)) {
            // A different identity than the pinned one is rejected and the previous pin is kept.
            return false
        }
        // This runs for a first pin and for a re-confirmation, and in both cases replaces the
        // stored host and port with the ones given here.
        prefs(context)
            .edit()
            .putString(KEY_SERVER_ID, verifiedId)
            .putString(KEY_HOST, host)
            .putInt(KEY_PORT, port)
            .apply()
        return true
    }
}
