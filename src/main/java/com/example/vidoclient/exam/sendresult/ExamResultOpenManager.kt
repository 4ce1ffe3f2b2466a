/*
 * Remembers a result-page URL that the teacher sends as a text command, and later opens it in a
 * browser from an Activity. If opening fails, it posts a notification instead. storeFromTeacher
 * validates the command through extractResultUrl and saves the URL with its arrival time as
 * pending. openPendingFromActivity reads it back through pendingUrlOrNull and launches
 * ACTION_VIEW. On success it records the URL as last opened and clears the pending entry. On
 * failure it calls showFallbackNotification, whose tap relaunches MainActivity with
 * ACTION_RESULT_AVAILABLE. All state lives in one private SharedPreferences file, guarded by lock.
 */
package com.example.vidoclient.exam.sendresult

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.example.vidoclient.MainActivity
import com.example.vidoclient.R

object ExamResultOpenManager {
    /**
     * Set as the action of the intent that the fallback notification launches.
     */
    const val ACTION_RESULT_AVAILABLE = "com.example.vidoclient.exam.sendresult.ACTION_RESULT_AVAILABLE"

    private const val PREFS = "vido_exam_result_open_v1"
    private const val KEY_PENDING_URL = "pending_url"
    private const val KEY_PENDING_AT = "pending_at"
    private const val KEY_LAST_OPENED_URL = "last_opened_url"
    /**
     * 2 × 60 × 60 × 1000 = 7,200,000 ms, so a pending URL expires two hours after it is stored.
     */
    private const val MAX_PENDING_AGE_MS = 2 * 60 * 60 * 1000L
    private const val NOTIFICATION_CHANNEL = "vido_exam_result_channel_v1"
    private const val NOTIFICATION_ID = 2203
    private const val TAG = "VIDO_EXAM_RESULT"

    /**
     * Serializes the read-check-write steps on the preferences so two threads cannot store or open
     * the same URL at once.
     */
    private val lock = Any()
    /**
     * Must match the whole last path segment. An example of a match is
     * "12345678_123456__abc__0a1b2c3d.html": eight digits, underscore, six digits, "__", any text,
     * "__", eight hex digits, then ".html".
     */
    private val resultFileName = Regex("""\d{8}_\d{6}__.+__[0-9a-fA-F]{8}\.html""")

    /**
     * Only validates the text and touches no stored state.
     */
    fun isResultCommand(commandText: String): Boolean = extractResultUrl(commandText) != null

    /**
     * Returns false for non-result commands and for a URL already opened. It returns true if the
     * URL is already pending, keeping the first arrival time so expiry counts from then. Otherwise
     * it returns commit's success.
     */
    fun storeFromTeacher(context: Context, commandText: String): Boolean {
        val url = extractResultUrl(commandText) ?: return false
        synchronized(lock) {
            val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // A teacher resending the same result therefore does not reopen a page the student has
            // already seen.
            if (prefs.getString(KEY_LAST_OPENED_URL, "") == url) return false
            if (prefs.getString(KEY_PENDING_URL, "") == url) return true
            return prefs.edit()
                .putString(KEY_PENDING_URL, url)
                .putLong(KEY_PENDING_AT, System.currentTimeMillis())
                .commit()
        }
    }

    fun hasPending(context: Context): Boolean {
        synchronized(lock) {
            val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // May delete an expired entry as a side effect.
            return pendingUrlOrNull(prefs) != null
        }
    }

    fun openPendingFromActivity(activity: Activity): Boolean {
        synchronized(lock) {
            val prefs = activity.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val url = pendingUrlOrNull(prefs) ?: return false
            return try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    // Restricts the match to activities that accept browsable links.
                    addCategory(Intent.CATEGORY_BROWSABLE)
                }
                // If no activity handles the link, this throws and the catch below runs. The
                // preferences are not touched, so the URL stays pending.
                activity.startActivity(intent)
                prefs.edit()
                    .putString(KEY_LAST_OPENED_URL, url)
                    .remove(KEY_PENDING_URL)
                    .remove(KEY_PENDING_AT)
                    .commit()
                cancelFallbackNotification(activity.applicationContext)
                true
            } catch (error: Exception) {
                Log.w(TAG, "Cannot open exam result browser", error)
                // Runs while lock is held. Its hasPending call re-enters the same monitor, which
                // works because JVM monitors are reentrant.
                showFallbackNotification(activity.applicationContext)
                false
            }
        }
    }

    fun showFallbackNotification(context: Context) {
        // Posts nothing once the pending URL is gone or older than two hours.
        if (!hasPending(context)) return
        // On Android 13 and later without notification permission, nothing is shown and the URL
        // waits for the next openPendingFromActivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.w(TAG, "POST_NOTIFICATIONS not granted; result remains pending")
            return
        }

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android 8. Creating an existing channel ID again does not add a
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(
                    NOTIFICATION_CHANNEL,
                    "Kết quả bài kiểm tra VIDO",
                    NotificationManager.IMPORTANCE_HIGH
                )
            )
        }

        // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing MainActivity at the top of
        // the task instead of stacking a new one.
        val launcherIntent = Intent(context, MainActivity::class.java).apply {
            action = ACTION_RESULT_AVAILABLE
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        }
        // Uses NOTIFICATION_ID as the request code, and FLAG_UPDATE_CURRENT replaces any earlier
        // intent with the same code. FLAG_IMMUTABLE is required for PendingIntents on Android 12
        // and later.
        val pendingIntent = PendingIntent.getActivity(
            context,
            NOTIFICATION_ID,
            launcherIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Giáo viên đã gửi kết quả thi")
            .setContentText("Chạm để mở VIDO và xem kết quả trên trình duyệt.")
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .build()
        // A failure to post is only logged, so callers never see an exception from here.
        try {
            manager.notify(NOTIFICATION_ID, notification)
        } catch (error: Exception) {
            Log.w(TAG, "Cannot show exam result notification", error)
        }
    }

    private fun cancelFallbackNotification(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Uses the same ID as showFallbackNotification, so a successful open removes that notice.
        manager.cancel(NOTIFICATION_ID)
    }

    private fun pendingUrlOrNull(prefs: SharedPreferences): String? {
        val url = prefs.getString(KEY_PENDING_URL, "").orEmpty()
        if (url.isBlank()) return null
        // A missing timestamp reads as 0, making the age huge and the entry expired. For example,
        // stored at 1,000,000 and read at 7,300,000 gives an age of 6,300,000, which is kept. Read
        // at 8,300,000, the age is 7,300,000, which is over the limit and removed.
        val age = System.currentTimeMillis() - prefs.getLong(KEY_PENDING_AT, 0L)
        // A negative age, from the clock moving backwards, is also treated as expired.
        if (age < 0L || age > MAX_PENDING_AGE_MS) {
            prefs.edit().remove(KEY_PENDING_URL).remove(KEY_PENDING_AT).commit()
            return null
        }
        return url
    }

    private fun extractResultUrl(commandText: String): String? {
        // Accepts leading and trailing spaces and an optional "[CMD]" prefix. What remains must
        // start with lowercase "open" followed by a space.
        val command = commandText.trim().removePrefix("[CMD]").trim()
        if (!command.startsWith("open ")) return null
        val url = command.removePrefix("open ").trim()
        val parsed = try {
            Uri.parse(url)
        } catch (_: Exception) {
            return null
        }
        // The scheme check is case-sensitive, so only lowercase "http" or "https" passes, and the
        // URL must have a non-blank host.
        if (parsed.scheme !in listOf("http", "https") || parsed.host.isNullOrBlank()) return null
        // Only the last path segment is tested, so the query string and earlier path parts do not
        // affect the match.
        val fileName = parsed.lastPathSegment.orEmpty()
        if (!resultFileName.matches(fileName)) return null
        // Returns the trimmed text as received, not a rebuilt form of the parsed Uri.
        return url
    }
}
