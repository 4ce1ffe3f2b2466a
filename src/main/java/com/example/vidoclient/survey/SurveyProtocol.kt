/*
 * Recognises teacher commands that carry a survey or its results as a prefixed Base64 JSON
 * payload, turns them into StudentSurvey or StudentSurveyResult values, and sends a student's
 * answer back over TCP. Command text first goes through cleanCommand to drop an optional "[CMD]"
 * tag, then a prefix check, then decodePayload, and the fields are read with defaults for anything
 * missing. Answers are built by buildAnswerJson and passed to sendAnswerToTeacher, which writes
 * one newline-terminated JSON line and reads at most one reply line. The object keeps no mutable
 * state; only the constants are shared.
 */
package com.example.vidoclient.survey

import android.os.Build
import android.util.Base64
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
import org.json.JSONArray
import org.json.JSONObject

object SurveyProtocol {
    /**
     * The Base64 payload follows directly after the bar in both prefixes.
     */
    const val SURVEY_CMD_PREFIX = "__survey_start__|"
    const val SURVEY_RESULT_PREFIX = "__survey_result__|"
    /**
     * Default answer port, used when a start payload has no "port" field.
     */
    const val SURVEY_RESPONSE_PORT = 19191
    const val SURVEY_TYPE_AGREE = "agree_disagree"
    const val SURVEY_TYPE_SINGLE_CHOICE = "single_choice"
    const val SURVEY_PRIVACY_NAMED = "named"
    const val SURVEY_PRIVACY_ANONYMOUS = "anonymous"

    fun isSurveyStartCommand(commandText: String): Boolean {
        val cleaned = cleanCommand(commandText)
        return cleaned.startsWith(SURVEY_CMD_PREFIX)
    }

    fun isSurveyResultCommand(commandText: String): Boolean {
        val cleaned = cleanCommand(commandText)
        return cleaned.startsWith(SURVEY_RESULT_PREFIX)
    }

    /**
     * Only one leading "[CMD]" tag is removed, so "  [CMD] __survey_start__|abc " becomes
     * "__survey_start__|abc".
     */
    fun cleanCommand(commandText: String): String {
        var value = commandText.trim()
        if (value.startsWith("[CMD]")) {
            value = value.removePrefix("[CMD]").trim()
        }
        return value
    }

    /**
     * Returns null when the prefix is absent or survey_id is blank. Other missing fields fall back
     * to defaults: agree type, port 19191, created_at 0.0. Malformed Base64 or JSON throws from
     * decodePayload instead of returning null.
     */
    fun parseStartCommand(commandText: String): StudentSurvey? {
        val cleaned = cleanCommand(commandText)
        if (!cleaned.startsWith(SURVEY_CMD_PREFIX)) return null

        // substringAfter takes the text after the first occurrence of the prefix.
        val payloadB64 = cleaned.substringAfter(SURVEY_CMD_PREFIX).trim()
        val json = decodePayload(payloadB64)

        val surveyId = json.optString("survey_id", "").trim()
        if (surveyId.isBlank()) return null

        val type = json.optString("type", SURVEY_TYPE_AGREE).trim()
        val options = parseOptions(json.optJSONArray("options"), type)
        val question = json.optString("question", "").trim()
        val privacy = json.optString("privacy", "").trim()
        val port = json.optInt("port", SURVEY_RESPONSE_PORT)
        val createdAt = json.optDouble("created_at", 0.0)

        return StudentSurvey(
            surveyId,
            question,
            type,
            options,
            privacy,
            port,
            createdAt
        )
    }

    /**
     * Unlike parseStartCommand, there is no survey_id check, so a result with an empty id is still
     * returned.
     */
    fun parseResultCommand(commandText: String): StudentSurveyResult? {
        val cleaned = cleanCommand(commandText)
        if (!cleaned.startsWith(SURVEY_RESULT_PREFIX)) return null

        val payloadB64 = cleaned.substringAfter(SURVEY_RESULT_PREFIX).trim()
        val json = decodePayload(payloadB64)

        val choices = mutableListOf<SurveyChoiceResult>()
        val arr = json.optJSONArray("choices")
        if (arr != null) {
            for (i in 0 until arr.length()) {
                // Entries that are not JSON objects are skipped, and a missing label falls back to
                // the choice value.
                val item = arr.optJSONObject(i) ?: continue
                choices.add(
                    SurveyChoiceResult(
                        item.optString("value", ""),
                        item.optString("label", item.optString("value", "")),
                        item.optInt("count", 0),
                        item.optDouble("percent", 0.0)
                    )
                )
            }
        }

        return StudentSurveyResult(
            json.optString("survey_id", ""),
            json.optString("question", ""),
            json.optString("type", SURVEY_TYPE_AGREE),
            json.optString("privacy", ""),
            json.optString("privacy_text", ""),
            json.optInt("expected_total", 0),
            json.optInt("answered", 0),
            json.optInt("agree", 0),
            json.optInt("disagree", 0),
            json.optDouble("agree_percent", 0.0),
            json.optDouble("disagree_percent", 0.0),
            choices
        )
    }

    /**
     * Entries with a blank value are dropped, and a blank label is replaced by the value. For
     * example, a single_choice survey with [{"value":"a"}] yields one option labelled "a", while
     * an agree survey ignores its options entirely.
     */
    private fun parseOptions(arr: JSONArray?, type: String): List<SurveyOption> {
        val result = mutableListOf<SurveyOption>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                val value = item.optString("value", "").trim()
                val label = item.optString("label", value).trim()
                if (value.isBlank()) continue
                result.add(SurveyOption(value, if (label.isBlank()) value else label))
            }
        }

        // Agree/disagree surveys (or surveys without usable options) always use the fixed pair
        if (result.isNotEmpty() && type != SURVEY_TYPE_AGREE) {
            return result
        }

        return listOf(
            SurveyOption("agree", "Đồng ý"),
            SurveyOption("disagree", "Không đồng ý")
        )
    }

    /**
     * Maps the privacy code to display text; an empty or unknown code gets the third, fallback
     * label.
     */
    fun privacyText(privacy: String): String {
        return when (privacy) {
            SURVEY_PRIVACY_ANONYMOUS -> "Ẩn danh"
            SURVEY_PRIVACY_NAMED -> "Không ẩn danh"
            else -> "Không xác định"
        }
    }

    /**
     * A blank name or client id is replaced with a default. The name fills both "name" and
     * "computer", and the id fills both "station_id" and "client_id". submitted_at is in seconds
     * with a fraction, so 1500 ms becomes 1.5.
     */
    fun buildAnswerJson(survey: StudentSurvey, answer: String, studentName: String, clientId: String): JSONObject {
        val cleanName = studentName.trim().ifBlank { "Android học viên" }
        val cleanClientId = clientId.trim().ifBlank { "android-${System.currentTimeMillis()}" }

        return JSONObject()
            .put("survey_id", survey.surveyId)
            .put("answer", answer)
            .put("name", cleanName)
            .put("computer", cleanName)
            .put("station_id", cleanClientId)
            .put("client_id", cleanClientId)
            .put("device", "android")
            .put("platform", "Android ${Build.VERSION.RELEASE}")
            .put("submitted_at", System.currentTimeMillis() / 1000.0)
    }

    /**
     * Throws on a blank IP or on a connect or write failure. timeoutMs bounds both the connect and
     * the wait for the reply line.
     */
    fun sendAnswerToTeacher(teacherIp: String, port: Int, data: JSONObject, timeoutMs: Int = 5000): String {
        val ip = teacherIp.trim()
        if (ip.isBlank()) throw RuntimeException("Thiếu IP máy giáo viên")

        // use closes the socket whether the method returns or throws.
        Socket().use { socket ->
            socket.soTimeout = timeoutMs
            socket.connect(InetSocketAddress(ip, port), timeoutMs)
            BufferedWriter(OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8)).use { writer ->
                writer.write(data.toString() + "\n")
                writer.flush()
                // A missing or failed reply is not an error; the answer has already been sent
                return try {
                    BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8)).readLine().orEmpty()
                } catch (e: Exception) {
                    ""
                }
            }
        }
    }

    /**
     * A blank payload yields an empty JSONObject, so every field takes its default and
     * parseStartCommand then returns null for the blank id.
     */
    private fun decodePayload(payloadB64: String): JSONObject {
        var clean = payloadB64.trim()
        if (clean.isBlank()) return JSONObject()

        // Restore Base64 padding that the sender may have stripped
        val missing = (4 - clean.length % 4) % 4
        if (missing > 0) {
            clean += "=".repeat(missing)
        }

        // URL_SAFE expects '-' and '_' in place of '+' and '/'.
        val bytes = Base64.decode(clean, Base64.URL_SAFE or Base64.NO_WRAP)
        val text = String(bytes, Charsets.UTF_8)
        return JSONObject(text)
    }
}
