package com.example.vidoclient.tab.learning_material.slideexercise

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import org.json.JSONObject

/**
 * The images (asset://<sha256>.png) and audio clips (audio://<sha256>.<ext>) an exercise names,
 * fetched from the teacher's media port and kept in cacheDir/slide_media only when the SHA-256 of
 * their bytes is their name. One connection per file: the client writes one JSON line
 * {"version":5,"session_id","ticket","name"}; the teacher answers a JSON header {"ok":true,"size":N}
 * (or {"ok":false,"error":"..."}), a blank line, then the N bytes.
 */
object SlideExerciseMediaCache {
    private val reference = Regex("""(?:asset|audio)://([0-9a-fA-F]{64}\.(?:png|mp3|wav|m4a|aac))""")
    private val cachedName = Regex("""[0-9a-f]{64}\.(?:png|mp3|wav|m4a|aac)""")

    /** Fetches every file the exercise names that is not cached yet; throws a message for the student. */
    fun prepare(context: Context, session: SlideExerciseSessionManager.Session) {
        val exercise = session.exercise
        // org.json writes "/" as "\/", so the references are looked for in the unescaped text.
        val names = reference.findAll(exercise.source.toString().replace("\\/", "/"))
            .map { it.groupValues[1].lowercase() }.toSet()
        for (name in names) {
            if (file(context, name) != null) continue
            val bytes = try {
                fetch(session.host, exercise, name)
            } catch (e: IOException) {
                throw IOException("Không tải được $name từ máy giáo viên: ${e.message}")
            }
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            if ("$digest." + name.substringAfter('.') != name) throw IOException("Tệp $name không đúng nội dung.")
            val target = File(directory(context), name)
            val part = File(target.parentFile, "$name.part").apply { writeBytes(bytes) }
            if (!part.renameTo(target)) throw IOException("Không lưu được $name.")
        }
    }

    /** The cached, verified file of that name, or null. */
    fun file(context: Context, name: String): File? =
        if (!cachedName.matches(name)) null else File(directory(context), name).takeIf { it.isFile }

    private fun directory(context: Context) = File(context.cacheDir, "slide_media").apply { mkdirs() }

    private fun fetch(host: String, exercise: SlideExerciseProtocol.Exercise, name: String): ByteArray =
        Socket().use { socket ->
            socket.connect(InetSocketAddress(host, exercise.mediaPort), 4_000)
            socket.soTimeout = 10_000
            val request = JSONObject().put("version", SlideExerciseProtocol.VERSION)
                .put("session_id", exercise.sessionId).put("ticket", exercise.ticket).put("name", name)
            socket.getOutputStream().apply { write("$request\n".toByteArray(Charsets.UTF_8)); flush() }
            val input = DataInputStream(socket.getInputStream().buffered())
            val header = ByteArrayOutputStream()
            while (!header.toString(Charsets.UTF_8.name()).endsWith("\n\n")) header.write(input.readByte().toInt())
            val reply = JSONObject(header.toString(Charsets.UTF_8.name()).trim())
            if (!reply.optBoolean("ok")) throw IOException(reply.optString("error").ifBlank { "bị từ chối" })
            ByteArray(reply.getInt("size")).also { input.readFully(it) }
        }
}
