/*
 * Returns a lasting client id: a random UUID is created on the first call, or whenever the stored
 * value is null or blank, then saved to SharedPreferences and returned again by later calls.
 */
package com.example.vidoclient.network

import android.content.Context
import java.util.UUID

object DeviceIdStore {
    private const val PREF_NAME = "vido_client_prefs"
    private const val KEY_CLIENT_ID = "client_id"

    fun getClientId(context: Context): String {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val oldId = prefs.getString(KEY_CLIENT_ID, null)
        if (!oldId.isNullOrBlank()) return oldId

        val newId = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_CLIENT_ID, newId).apply()
        return newId
    }
}
