/*
 * Parses and validates the text commands that start or stop a slide exercise. Start commands carry
 * a URL-safe Base64 JSON payload. decode checks, in order: the command size, the Base64, the
 * decoded size, the version, the session and ticket tokens, the ports, the question and
 * instruction counts, and unique ids. It then builds a flow of blocks that references every
 * question and instruction exactly once. Every failed check throws IllegalArgumentException with a
 * user-facing message, so callers should catch it around decode. stopId applies the same token
 * rule to the id carried by a stop command.
 */
package com.example.vidoclient.tab.learning_material.slideexercise

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject

object SlideExerciseProtocol {
    const val START = "__slide_exercise_start__|"
    const val STOP = "__slide_exercise_stop__|"
    const val RESPONSE_PORT = 19192
    const val MEDIA_PORT = 19193
    const val VERSION = 5
    /**
     * This limit is applied twice: once to the whole command's UTF-8 bytes and again to the
     * decoded JSON bytes.
     */
    const val MAX_COMMAND_BYTES = 120_000
    const val MAX_RESPONSE_BYTES = 256_000
    /**
     * kind is either "question" or "instruction". data is the same JSONObject instance that
     * appears in Exercise.questions or in the instruction list, not a copy.
     */
    data class Block(val kind: String, val data: JSONObject)
    data class Exercise(
        val source: JSONObject,
        val sessionId: String,
        val ticket: String,
        val title: String,
        val port: Int,
        val mediaPort: Int,
        val questions: List<JSONObject>,
        val blocks: List<Block>
    )

    /**
     * Accepts exactly 32 lowercase hex characters, with no uppercase letters and no surrounding
     * text.
     */
    private val tokenPattern = Regex("[0-9a-f]{32}")

    private val types = setOf(
        "single_choice", "multiple_choice", "true_false", "agree_disagree",
        "fill_blank", "drag_drop_words", "matching_pairs", "categorize",
        "underline_words", "essay"
    )

    fun isStart(command: String): Boolean = command.startsWith(START)

    fun isStop(command: String): Boolean = command.startsWith(STOP)

    /**
     * Whitespace after the prefix is trimmed. Anything that is not a valid token, including an
     * empty remainder, yields null rather than throwing.
     */
    fun stopId(command: String): String? =
        if (!isStop(command)) null
        else command.removePrefix(STOP).trim().takeIf { tokenPattern.matches(it) }

    fun decode(command: String): Exercise {
        require(isStart(command)) { "Không phải lệnh phát bài tập." }

        val encoded = command.removePrefix(START)
        require(
            encoded.isNotEmpty() &&
                command.toByteArray(Charsets.UTF_8).size <= MAX_COMMAND_BYTES
        ) {
            "Gói bài tập quá lớn hoặc trống."
        }

        // The payload after START is URL-safe Base64 of a UTF-8 JSON document.
        val jsonBytes = try {
            // NO_WRAP with URL_SAFE expects '-' and '_' instead of '+' and '/'. Decoder errors are
            // rethrown below as IllegalArgumentException.
            Base64.decode(encoded, Base64.URL_SAFE or Base64.NO_WRAP)
        } catch (e: Exception) {
            throw IllegalArgumentException("Không đọc được Base64 của bài tập.")
        }

        require(jsonBytes.size <= MAX_COMMAND_BYTES) {
            "Dữ liệu bài tập vượt giới hạn."
        }

        // Malformed JSON throws from the JSONObject constructor and is not converted here. A
        // missing "version" reads as -1, so it fails the check.
        val source = JSONObject(jsonBytes.toString(Charsets.UTF_8))
        require(source.optInt("version", -1) == VERSION) {
            "Phiên bản bài tập không tương thích."
        }

        val sessionId = source.optString("session_id")
        val ticket = source.optString("ticket")
        require(
            tokenPattern.matches(sessionId) &&
                tokenPattern.matches(ticket)
        ) {
            "Session ID hoặc ticket không hợp lệ."
        }

        // An absent key falls back to the default port, while a present but out-of-range value is
        // rejected below.
        val port = source.optInt("port", RESPONSE_PORT)
        val mediaPort = source.optInt("media_port", MEDIA_PORT)

        require(
            port in 1..65_535 &&
                mediaPort in 1..65_535
        ) {
            "Cổng máy giáo viên không hợp lệ."
        }

        val questionArray = source.optJSONArray("questions")
            ?: throw IllegalArgumentException("Không có danh sách câu hỏi.")

        val instructionArray = source.optJSONArray("instructions")
            ?: JSONArray()

        require(
            questionArray.length() in 1..100 &&
                instructionArray.length() <= 50
        ) {
            "Số lượng câu hỏi hoặc yêu cầu chung không hợp lệ."
        }

        val questionById = LinkedHashMap<String, JSONObject>()
        val instructionById = LinkedHashMap<String, JSONObject>()
        val questions = mutableListOf<JSONObject>()

        for (index in 0 until questionArray.length()) {
            val question = questionArray.optJSONObject(index)
                ?: throw IllegalArgumentException(
                    "Câu hỏi $index không hợp lệ."
                )

            val id = question.optString("id")

            // Question ids must be unique among questions, and "type" must be one of the ten
            // entries in types.
            require(
                id.isNotBlank() &&
                    id !in questionById &&
                    question.optString("type") in types
            ) {
                "Câu hỏi thiếu ID, trùng ID hoặc chưa được hỗ trợ."
            }

            questionById[id] = question
            questions += question
        }

        for (index in 0 until instructionArray.length()) {
            val instruction = instructionArray.optJSONObject(index)
                ?: throw IllegalArgumentException(
                    "Yêu cầu chung không hợp lệ."
                )

            val id = instruction.optString("id")

            // An instruction id may not reuse any question id, so the same id can never name two
            // blocks.
            require(
                id.isNotBlank() &&
                    id !in instructionById &&
                    id !in questionById
            ) {
                "ID yêu cầu chung không hợp lệ."
            }

            instructionById[id] = instruction
        }

        // Without an explicit flow, questions are shown in their listed order.
        val flow = source.optJSONArray("flow") ?: run {
            // A default flow can only list questions, so instructions without an explicit flow
            // would never be shown.
            require(instructionArray.length() == 0) {
                "Có yêu cầu chung nhưng thiếu flow."
            }

            JSONArray().apply {
                questions.forEach {
                    put(
                        JSONObject()
                            .put("kind", "question")
                            .put("id", it.getString("id"))
                    )
                }
            }
        }

        // Together with the existence lookup and the duplicate check below, this forces each item
        // to appear exactly once. For example, 3 questions and 2 instructions need exactly 5 flow
        // entries, and none may repeat.
        require(
            flow.length() ==
                questionArray.length() +
                instructionArray.length()
        ) {
            "Flow thiếu hoặc thừa phần tử."
        }

        val seenBlocks = mutableSetOf<String>()
        val blocks = mutableListOf<Block>()

        for (index in 0 until flow.length()) {
            val item = flow.optJSONObject(index)
                ?: throw IllegalArgumentException("Flow không hợp lệ.")

            val kind = item.optString("kind")
            val id = item.optString("id")

            // Any kind other than the two known values maps to null and is reported as an unknown
            // ID.
            val data = when (kind) {
                "question" -> questionById[id]
                "instruction" -> instructionById[id]
                else -> null
            } ?: throw IllegalArgumentException(
                "Flow tham chiếu ID không tồn tại."
            )

            // The key combines kind and id, for example "question:q1", so repeated entries are
            // detected.
            require(seenBlocks.add("$kind:$id")) {
                "Flow bị trùng nội dung."
            }

            blocks += Block(kind, data)
        }

        return Exercise(
            source = source,
            sessionId = sessionId,
            ticket = ticket,
            title = source.optString("title", "Bài tập slide"),
            port = port,
            mediaPort = mediaPort,
            questions = questions,
            blocks = blocks
        )
    }
}
