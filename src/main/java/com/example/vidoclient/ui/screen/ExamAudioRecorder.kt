/*
 * Records microphone audio for one exam question into an AAC file under the app cache, plays the
 * latest recording back, and packs it into a Base64 answer map. The recorder, player and last file
 * are shared state, so the usual order is start, then stop, then play or buildAnswer, with
 * releaseAll at the end. Each action returns a success flag paired with a message rather than
 * throwing.
 */
package com.example.vidoclient.ui.screen

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.util.Base64

import java.io.File

import kotlin.io.readBytes
import kotlin.text.Regex

class ExamAudioRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var currentFile: File? = null
    private var player: MediaPlayer? = null

    fun start(questionIndex: Int, studentName: String): Pair<Boolean, String> =
        try {
            stopPlayback()
            // Each run of characters outside letters, digits, underscore, dot and dash becomes one
            // underscore, so "Ana Lê" gives "Ana_L_", and a blank result falls back to a fixed
            // name.
            val safeStudent = studentName.replace(Regex("[^A-Za-z0-9_.-]+"), "_").ifBlank { "android_student" }
            val dir = File(context.cacheDir, "exam_audio").apply { if (!exists()) mkdirs() }
            // The index is zero-based, so index 0 gives a name starting with q1, and the timestamp
            // keeps repeat takes apart.
            val file = File(dir, "q${questionIndex + 1}_${safeStudent}_${System.currentTimeMillis()}.m4a")
            val mr = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
            // Kept at once, so a failed prepare or start releases it below.
            recorder = mr
            mr.setAudioSource(MediaRecorder.AudioSource.MIC)
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mr.setAudioSamplingRate(44100)
            mr.setAudioEncodingBitRate(128_000)
            mr.setOutputFile(file.absolutePath)
            mr.prepare()
            mr.start()
            // This is set only after start succeeds, so a failed start keeps the previous
            // recording as current.
            currentFile = file
            true to "Đang ghi âm câu ${questionIndex + 1}"
        } catch (e: Exception) {
            releaseRecorder()
            false to "Không ghi âm được: ${e.message ?: e.javaClass.simpleName}"
        }

    fun stop(): Pair<Boolean, String> {
        return try {
            val mr = recorder ?: return false to "Chưa bắt đầu ghi âm"
            try {
                // Errors from stop are dropped, and the size check below decides the result.
                mr.stop()
            } catch (e: Exception) {
            }
            releaseRecorder()
            val f = currentFile
            // currentFile stays set, so play and buildAnswer use this file afterwards.
            if (f != null && f.exists() && f.length() > 0L) true to "Đã lưu ghi âm" else false to "File ghi âm rỗng"
        } catch (e: Exception) {
            releaseRecorder()
            false to "Lỗi dừng ghi âm: ${e.message ?: e.javaClass.simpleName}"
        }
    }

    fun play(onDone: () -> Unit): Pair<Boolean, String> {
        return try {
            val file = currentFile
            if (file == null || !file.exists()) return false to "Chưa có file ghi âm để nghe lại"
            stopPlayback()
            player = MediaPlayer().apply {
                setDataSource(file.absolutePath)
                // The player is released before onDone runs, so the callback sees no active
                // player.
                setOnCompletionListener {
                    stopPlayback()
                    onDone()
                }
                prepare()
                start()
            }
            true to "Đang nghe lại ghi âm"
        } catch (e: Exception) {
            stopPlayback()
            false to "Không phát được ghi âm: ${e.message ?: e.javaClass.simpleName}"
        }
    }

    fun stopPlayback() {
        try {
            player?.stop()
        } catch (e: Exception) {
        }
        try {
            player?.release()
        } catch (e: Exception) {
        }
        player = null
    }

    fun buildAnswer(note: String): Map<String, Any?> {
        val file = currentFile
        return if (file != null && file.exists() && file.length() > 0L) {
            // The whole file is read into memory, and size is the raw byte count, not the encoded
            // length.
            val b64 = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
            mapOf(
                "kind" to "audio_record",
                "has_audio" to true,
                "filename" to file.name,
                "mime" to "audio/mp4",
                "size" to file.length(),
                "base64" to b64,
                "note" to note,
            )
        } else {
            // Without a non-empty file the map keeps kind and note but has no audio keys.
            mapOf(
                "kind" to "audio_record",
                "has_audio" to false,
                "note" to note,
            )
        }
    }

    fun releaseAll() {
        releaseRecorder()
        stopPlayback()
    }

    /**
     * Errors from release are ignored and the field is cleared anyway, so repeated calls do
     * nothing.
     */
    private fun releaseRecorder() {
        try {
            recorder?.release()
        } catch (e: Exception) {
        }
        recorder = null
    }
}
