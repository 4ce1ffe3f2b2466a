/*
 * Builds, parses and checks group file-transfer commands, which travel as a fixed prefix followed
 * by one JSON object. accepts and decode compare against the prefix only after
 * GroupWireProtocol.normalize, and both encode and decode return null for text over
 * MAX_COMMAND_BYTES UTF-8 bytes or with a blank "action". parseFiles, validName and port check
 * incoming JSON fields and reject the whole value on the first bad field, and fileArray writes the
 * same name/size shape that parseFiles reads.
 */
package com.example.vidoclient.group.filetransfer

import com.example.vidoclient.group.session.GroupWireProtocol
import java.text.Normalizer
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object GroupFileProtocol {
    const val PREFIX = "__group_file__|"
    const val MAX_COMMAND_BYTES = 32_768
    const val MAX_FILES = 50
    const val MAX_FILE_BYTES = 1024L * 1024L * 1024L
    const val MAX_TOTAL_BYTES = 2L * 1024L * 1024L * 1024L
    private val HEX32 = Regex("[0-9a-f]{32}")
    // Characters not allowed in file names on common file systems
    private val BAD = Regex("[<>:\"/\\\\|?*\\u0000-\\u001F]")
    // Windows reserved device names, with or without an extension
    private val RESERVED = Regex("(?i)^(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(?:\\..*)?$")
    fun accepts(command: String) = GroupWireProtocol.normalize(command).startsWith(PREFIX)

    fun decode(command: String): JSONObject? {
        val value = GroupWireProtocol.normalize(command)
        if (!value.startsWith(PREFIX)) return null
        val body = value.removePrefix(PREFIX)
        // This limit counts only the body after the prefix, while encode also counts the prefix,
        // so encode is the stricter of the two.
        if (body.isEmpty() || body.toByteArray(Charsets.UTF_8).size > MAX_COMMAND_BYTES) return null
        return runCatching { JSONObject(body).takeIf { it.optString("action").isNotBlank() } }.getOrNull()
    }

    fun encode(value: JSONObject): String? {
        if (value.optString("action").isBlank()) return null
        val encoded = "$PREFIX$value"
        // Rejecting CR and LF keeps each command on a single line, and oversized output becomes
        // null rather than being truncated.
        return encoded.takeUnless {
            it.toByteArray(Charsets.UTF_8).size > MAX_COMMAND_BYTES || it.contains('\n') || it.contains('\r')
        }
    }
    /**
     * This gives 32 lowercase hex characters, the form validId accepts.
     */
    fun newId(): String = UUID.randomUUID().toString().replace("-", "")
    fun validId(value: String): Boolean = HEX32.matches(value)
    fun validName(name: String): Boolean {
        // Only spaces and dots are trimmed for the comparison, so "a.txt." or " a" fails.
        if (name.isEmpty() || name.length > 170 || name != name.trim(' ', '.') || name == "." || name == ".." ||
            BAD.containsMatchIn(name) || RESERVED.matches(name)) return false
        // A name not already in NFC form is rejected, not normalized.
        return Normalizer.isNormalized(name, Normalizer.Form.NFC)
    }
    fun parseFiles(value: JSONArray?): List<FileInfo>? {
        if (value == null || value.length() !in 1..MAX_FILES) return null
        var total = 0L
        return buildList(value.length()) {
            for (index in 0 until value.length()) {
                val item = value.optJSONObject(index) ?: return null
                val name = item.optString("name", "")
                val size = item.opt("size") as? Number ?: return null
                // Floating-point values are refused even when whole, so a size of 1.0 fails.
                if (size is Double || size is Float) return null
                val bytes = size.toLong()
                if (!validName(name) || bytes !in 0L..MAX_FILE_BYTES) return null
                total += bytes
                // The running total is checked after each file, so two files of exactly 1 GiB
                // reach the 2 GiB limit and pass, while a third file fails.
                if (total > MAX_TOTAL_BYTES) return null
                add(FileInfo(name, bytes))
            }
        }
    }

    fun fileArray(files: List<FileInfo>): JSONArray {
        val array = JSONArray()
        files.forEach { array.put(it.json()) }
        return array
    }

    fun port(obj: JSONObject): Int? {
        val number = (obj.opt("port") as? Number)?.takeUnless { it is Double || it is Float }
            ?: return null
        val value = number.toInt()
        return value.takeIf { it in 1..65535 }
    }
    data class FileInfo(val name: String, val size: Long) {
        fun json(): JSONObject = JSONObject().put("name", name).put("size", size)
    }
}
