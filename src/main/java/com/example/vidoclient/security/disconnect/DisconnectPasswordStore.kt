package com.example.vidoclient.security.disconnect

import android.content.Context
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Keeps the teacher's exit policy (the protection password, as a salted PBKDF2 hash that can be
 * checked but not read back) and issues the one-time stop tokens the connection service requires
 * before it leaves the class. While no policy has arrived, leaving is not protected.
 */
object DisconnectPasswordStore {
    class VerifyResult(val authorized: Boolean, val stopToken: String?, val message: String)

    private const val PREF_NAME = "vido_exit_policy"
    private val issuedTokens = mutableSetOf<String>()

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /** Stores a pushed policy; returns the ack status: OK, STALE (older revision) or ERROR. */
    fun applyPolicy(context: Context, authority: String, revision: Int, password: String): String {
        if (authority.isBlank() || revision < 1 || password.isEmpty()) return "ERROR"
        val prefs = prefs(context)
        if (prefs.getString("authority", null) == authority && revision < prefs.getInt("revision", 0)) {
            return "STALE"
        }
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        prefs.edit()
            .putString("authority", authority)
            .putInt("revision", revision)
            .putString("salt", Base64.getEncoder().encodeToString(salt))
            .putString("hash", Base64.getEncoder().encodeToString(hash(password, salt)))
            .apply()
        return "OK"
    }

    fun verifyAndIssueStopToken(context: Context, candidate: String): VerifyResult {
        val prefs = prefs(context)
        val salt = prefs.getString("salt", null)
        val hash = prefs.getString("hash", null)
        if (salt != null && hash != null) {
            val expected = Base64.getDecoder().decode(hash)
            if (!MessageDigest.isEqual(hash(candidate, Base64.getDecoder().decode(salt)), expected)) {
                return VerifyResult(false, null, "Mật khẩu không đúng")
            }
        }
        val token = UUID.randomUUID().toString()
        synchronized(issuedTokens) { issuedTokens.add(token) }
        return VerifyResult(true, token, "")
    }

    /** True once for each token this store issued. */
    fun consumeStopToken(token: String): Boolean = synchronized(issuedTokens) { issuedTokens.remove(token) }

    private fun hash(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 20_000, 256))
            .encoded
}
