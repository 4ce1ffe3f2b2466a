/*
 * Saves a session's answer list as a JSON array, one file per cleaned session id under the app's
 * files directory, and reads it back as plain Kotlin lists, maps and scalars. Because save and
 * load are both @Synchronized on this object, they never run at the same time in this process.
 */
package com.example.vidoclient.exam

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object ExamAnswerStore {

    private fun target(context: Context, sessionId: String): File {
        // Removes every character other than letters, digits, underscore and hyphen, so "a/../b"
        // becomes "ab"; an id with nothing left fails the require.
        val safe = sessionId.replace(Regex("[^A-Za-z0-9_-]"), "")
        require(safe.isNotEmpty()) { "Thiếu mã phiên thi" }
        return File(File(context.filesDir, "exam_v2/answers").apply { mkdirs() }, "$safe.json")
    }

    @Synchronized
    fun save(context: Context, sessionId: String, answers: List<Any?>) {
        val dst = target(context, sessionId)
        val tmp = File(dst.parentFile, "${dst.name}.tmp")
        tmp.writeText(answersToJsonArray(answers).toString(), Charsets.UTF_8)
        // The data goes to a .tmp sibling first; if the rename fails, the temp file is copied over
        // dst and then deleted.
        if (!tmp.renameTo(dst)) {
            tmp.copyTo(dst, overwrite = true)
            tmp.delete()
        }
    }

    @Synchronized
    fun load(context: Context, sessionId: String): List<Any?>? {
        val src = target(context, sessionId)
        if (!src.isFile) return null
        val arr = JSONArray(src.readText(Charsets.UTF_8))
        return (0 until arr.length()).map { fromJson(arr.opt(it)) }
    }

    /**
     * Converts recursively: JSONObject.NULL becomes null, arrays become Lists, and objects become
     * Maps keyed by field name.
     */
    private fun fromJson(value: Any?): Any? = when {
        value == null || value == JSONObject.NULL -> null
        value is JSONArray -> (0 until value.length()).map { fromJson(value.opt(it)) }
        value is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.opt(it)) }
        else -> value
    }
}
