/*
 * Records microphone audio into an AAC .m4a file and plays back the last recording that finished.
 * On Android 10 and later the file is a MediaStore entry under Music/VIDO_Client, written through
 * a content URI and a writable descriptor and kept pending until stop clears the flag. On older
 * versions it is a plain file in the app's external music folder. The current* fields describe the
 * session in progress. A successful stop moves them into latest*, while a failed start or stop
 * deletes that output. playLatest is refused while a recording is running.
 */
package com.example.vidoclient.record

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class StudentAudioRecorder(private val context: Context) {

    /**
     * The success flag plus a message to show the user. pathText is a readable location label and
     * stays empty on failures.
     */
    data class RecordResult(
        val success: Boolean,
        val message: String,
        val pathText: String = ""
    )

    /**
     * Non-null only between a successful start call and stop or cancelSilently; isRecording is
     * derived from it.
     */
    private var recorder: MediaRecorder? = null

    // Nơi đang hoặc vừa lưu file ghi âm
    private var currentUri: Uri? = null
    /**
     * Set only for MediaStore output. It must be closed before the pending flag is cleared.
     */
    private var currentPfd: ParcelFileDescriptor? = null
    private var currentFile: File? = null
    private var currentPathText: String = ""

    // File ghi âm gần nhất sau khi dừng ghi âm thành công
    private var latestUri: Uri? = null
    private var latestFile: File? = null
    private var latestPathText: String = ""

    // MediaPlayer để nghe lại file ghi âm
    private var player: MediaPlayer? = null

    val isRecording: Boolean
        get() = recorder != null

    val isPlayingBack: Boolean
        get() = try {
            // isPlaying can throw when the player is in an invalid state, which is reported as not
            // playing.
            player?.isPlaying == true
        } catch (_: Exception) {
            false
        }

    val hasLatestRecording: Boolean
        get() = latestUri != null || latestFile != null

    fun getLatestRecordingUriForSending(): Uri? {
        return latestUri ?: latestFile?.let { Uri.fromFile(it) }
    }

    @SuppressLint("MissingPermission")
    fun start(studentName: String): RecordResult {
        if (recorder != null) {
            return RecordResult(false, "Đang ghi âm rồi, không thể ghi thêm lần nữa")
        }

        stopPlayback()

        // Example: " Class 3B! " is trimmed, loses "!" and becomes "Class_3B". The blank check
        // runs before symbols are stripped, so a name made only of symbols ends up empty.
        val safeName = studentName
            .trim()
            .ifBlank { "HocVien" }
            .replace(Regex("[^a-zA-Z0-9_\\-\\p{L} ]"), "")
            .replace(" ", "_")

        // Second-level local time stamp in the form yyyyMMdd_HHmmss, so names only differ between
        // recordings made in different seconds.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())

        // m4a = AAC trong container MP4
        val fileName = "VIDO_${safeName}_${stamp}.m4a"

        return try {
            val output = createOutput(fileName)
            val mediaRecorder = createMediaRecorder()
            // Kept at once, so a failed prepare or start releases them below.
            recorder = mediaRecorder
            currentUri = output.uri
            currentPfd = output.pfd
            currentFile = output.file
            currentPathText = output.pathText

            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // 128 kbps AAC at a 44.1 kHz sample rate.
            mediaRecorder.setAudioEncodingBitRate(128000)
            mediaRecorder.setAudioSamplingRate(44100)

            val pfd = output.pfd
            // MediaStore output is written through the descriptor, and app-specific output through
            // its absolute path. createAppSpecificOutput always supplies a file.
            if (pfd != null) {
                mediaRecorder.setOutputFile(pfd.fileDescriptor)
            } else {
                val file = output.file ?: throw IllegalStateException("Không tạo được nơi lưu file ghi âm")
                mediaRecorder.setOutputFile(file.absolutePath)
            }

            // prepare must come after every setter, and start after prepare. Any throw lands in
            // the catch, which releases the recorder and deletes the half-made output.
            mediaRecorder.prepare()
            mediaRecorder.start()

            RecordResult(true, "Đang ghi âm...", currentPathText)
        } catch (e: Exception) {
            cancelSilently()
            RecordResult(false, "Không bắt đầu ghi âm được: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    fun stop(): RecordResult {
        val mediaRecorder = recorder ?: return RecordResult(false, "Hiện không có phiên ghi âm nào")
        // Captured here because clearCurrentOutputOnly wipes currentPathText before the result is
        // built.
        val pathForMessage = currentPathText

        return try {
            // MediaRecorder.stop throws when no valid audio was captured, for example when stop
            // follows start almost at once. That case ends in the catch below.
            mediaRecorder.stop()
            mediaRecorder.reset()
            mediaRecorder.release()

            recorder = null
            // The descriptor is closed before IS_PENDING is reset, so the entry only becomes
            // visible once writing is done.
            closeFileDescriptor()
            finishMediaStoreFile()

            // Ghi nhớ file vừa ghi để nghe lại hoặc gửi đi
            latestUri = currentUri
            // latest* is replaced only on a successful stop. The earlier recording is not deleted
            // and stays in storage.
            latestFile = currentFile
            latestPathText = pathForMessage

            val message = if (pathForMessage.isNotBlank()) {
                "Đã lưu file ghi âm vào: $pathForMessage"
            } else {
                "Đã lưu file ghi âm"
            }

            // Only the references are dropped here; the file itself now belongs to latest*.
            clearCurrentOutputOnly()
            RecordResult(true, message, pathForMessage)
        } catch (e: Exception) {
            // On failure the output of this session is deleted, and latest* keeps pointing at the
            // previous recording.
            try {
                mediaRecorder.reset()
                mediaRecorder.release()
            } catch (_: Exception) {}

            recorder = null
            closeFileDescriptor()
            cleanupFailedOutput()
            RecordResult(false, "Ghi âm lỗi hoặc thời lượng quá ngắn, chưa lưu được file")
        }
    }

    /**
     * Every step swallows its own errors, so it can run in any state, including with no session. A
     * running recording is discarded, not saved.
     */
    fun cancelSilently() {
        stopPlayback()
        try {
            recorder?.stop()
        } catch (_: Exception) {}

        try {
            recorder?.reset()
            recorder?.release()
        } catch (_: Exception) {}

        recorder = null
        closeFileDescriptor()
        cleanupFailedOutput()
    }

    /**
     * onCompleted fires after the player releases itself on completion or error. It does not fire
     * when playback is ended through stopPlayback.
     */
    fun playLatest(onCompleted: (() -> Unit)? = null): RecordResult {
        if (recorder != null) {
            return RecordResult(false, "Đang ghi âm, không thể nghe lại lúc này")
        }

        val uri = latestUri
        val file = latestFile
        if (uri == null && file == null) {
            return RecordResult(false, "Chưa có file ghi âm nào để nghe lại")
        }

        return try {
            stopPlayback()

            val mediaPlayer = MediaPlayer().apply {
                setOnCompletionListener { mp ->
                    try {
                        mp.release()
                    } catch (_: Exception) {}
                    // The field is cleared only if it still refers to this player, so a newer
                    // player is left alone.
                    if (player === mp) {
                        player = null
                    }
                    onCompleted?.invoke()
                }
                setOnErrorListener { mp, _, _ ->
                    try {
                        mp.release()
                    } catch (_: Exception) {}
                    if (player === mp) {
                        player = null
                    }
                    onCompleted?.invoke()
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    true
                }
            }

            // The URI is tried first, in the same order as getLatestRecordingUriForSending.
            if (uri != null) {
                mediaPlayer.setDataSource(context, uri)
            } else if (file != null) {
                mediaPlayer.setDataSource(file.absolutePath)
            }

            mediaPlayer.prepare()
            mediaPlayer.start()
            // The field is set only after start succeeds.
            player = mediaPlayer

            RecordResult(
                success = true,
                message = if (latestPathText.isNotBlank()) {
                    "Đang nghe lại: $latestPathText"
                } else {
                    "Đang nghe lại file ghi âm"
                },
                pathText = latestPathText
            )
        } catch (e: Exception) {
            stopPlayback()
            RecordResult(false, "Không phát lại được file ghi âm: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    fun stopPlayback() {
        // Returns at once when there is no player. Otherwise it stops the player if it is playing,
        // then resets and releases it and always clears the field.
        val mediaPlayer = player ?: return
        try {
            if (mediaPlayer.isPlaying) {
                mediaPlayer.stop()
            }
        } catch (_: Exception) {
        }
        try {
            mediaPlayer.reset()
            mediaPlayer.release()
        } catch (_: Exception) {
        }
        player = null
    }

    private fun createMediaRecorder(): MediaRecorder {
        // The constructor that takes a Context exists from Android 12; the constructor without
        // arguments is deprecated there.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
    }

    private fun createOutput(fileName: String): OutputTarget {
        // Android 10 and later write through MediaStore; older versions write a direct file.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            createMediaStoreOutput(fileName)
        } else {
            createAppSpecificOutput(fileName)
        }
    }

    private fun createMediaStoreOutput(fileName: String): OutputTarget {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp4")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/VIDO_Client")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The entry stays hidden from other apps until finishMediaStoreFile sets
                // IS_PENDING back to 0.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }

        // A null from insert or openFileDescriptor becomes an exception, which start turns into a
        // failed result.
        val uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IllegalStateException("Không tạo được file ghi âm trong MediaStore")

        val pfd = resolver.openFileDescriptor(uri, "w")
            ?: throw IllegalStateException("Không mở được file để ghi âm")

        // pathText is a display label, not a real filesystem path.
        return OutputTarget(uri, pfd, null, "Bộ nhớ trong/Music/VIDO_Client/$fileName")
    }

    @Suppress("DEPRECATION")
    private fun createAppSpecificOutput(fileName: String): OutputTarget {
        // getExternalFilesDir returns null when external storage is unavailable, so the app's
        // internal files directory is used instead.
        val baseDir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC) ?: context.filesDir
        val folder = File(baseDir, "VIDO_Client")
        if (!folder.exists()) {
            // The mkdirs result is ignored; if it fails, the error shows up at prepare.
            folder.mkdirs()
        }
        val file = File(folder, fileName)
        return OutputTarget(null, null, file, file.absolutePath)
    }

    private fun finishMediaStoreFile() {
        // Does nothing for file output, where currentUri is null.
        val uri = currentUri ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }
            context.contentResolver.update(uri, values, null, null)
        }
    }

    private fun closeFileDescriptor() {
        try {
            currentPfd?.close()
        } catch (_: Exception) {}
        currentPfd = null
    }

    /**
     * Deletes whichever output exists, either the MediaStore row or the file, and then clears the
     * current* fields.
     */
    private fun cleanupFailedOutput() {
        val uri = currentUri
        if (uri != null) {
            try {
                context.contentResolver.delete(uri, null, null)
            } catch (_: Exception) {}
        }

        val file = currentFile
        if (file != null && file.exists()) {
            try {
                file.delete()
            } catch (_: Exception) {}
        }

        clearCurrentOutputOnly()
    }

    private fun clearCurrentOutputOnly() {
        currentUri = null
        currentPfd = null
        currentFile = null
        currentPathText = ""
    }

    /**
     * For MediaStore output uri and pfd are set and file is null. For app-specific output only
     * file is set.
     */
    private data class OutputTarget(
        val uri: Uri?,
        val pfd: ParcelFileDescriptor?,
        val file: File?,
        val pathText: String
    )
}
