// STAND-IN: the device's media parts that Robolectric lacks: a microphone that gives samples (a
// 440 Hz tone, in real time) to AudioRecord and to MediaRecorder, whose "encoder" writes 128 kbit/s
// of bytes to its output; the shared media store (MediaStore's "media" provider) where recordings
// and downloads go, every row the app's own (it is the only app here); the player, which plays a recording on file as long as its bytes last; and the audio output,
// which counts what the app plays; the H.264 decoder, which takes each access unit the app queues
// (recorded with its key-frame flag) and gives back an output buffer for it to render; and the
// audio decoders the players find in the codec list: MP3 (decoded by JLayer) and Opus (decoded by
// Concentus), each packet into 16-bit PCM. The recorder and decoder shadows are named in
// robolectric.properties; Device installs the rest.
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaRecorder
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import io.github.jaredmdobson.concentus.OpusDecoder
import javazoom.jl.decoder.Bitstream
import javazoom.jl.decoder.Decoder
import javazoom.jl.decoder.SampleBuffer
import java.nio.ByteOrder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.PI
import kotlin.math.sin

object DeviceMedia {
    /** Bytes the app has written to the audio output, and the size of its last write. */
    val audioOut = AtomicLong()
    val lastAudioWrite = AtomicLong()

    /** Signed 16-bit little-endian mono samples of a 440 Hz tone at the given rate. */
    fun tone(bytes: Int, sampleRate: Int = 16_000, start: Long = 0): ByteArray = ByteArray(bytes).also {
        for (i in 0 until bytes / 2) {
            val v = (8000 * sin(2 * PI * 440 * (start + i) / sampleRate)).toInt()
            it[2 * i] = v.toByte()
            it[2 * i + 1] = (v shr 8).toByte()
        }
    }

    fun install() {
        audioOut.set(0)
        lastAudioWrite.set(0)
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            private var position = 0L
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                tone(sizeInBytes, start = position).copyInto(audioData, offsetInBytes)
                position += sizeInBytes / 2
                Thread.sleep(sizeInBytes / 32L)
                return sizeInBytes
            }
        })
        // A recording on file plays for as long as the recorder's bytes last.
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            val path = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String
            File(path).takeIf { it.isFile }?.let { ShadowMediaPlayer.MediaInfo((it.length() * 8 / 128).toInt(), 0) }
        }
        DecoderStandIn.units.clear()
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, _ ->
            DecoderStandIn.units.add(ByteArray(input.remaining()).also { input.get(it) } to DecoderStandIn.keyFrame)
        })
        var mp3 = Decoder()
        addAudioDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG) { packet ->
            // A frame whose bit reservoir lies in frames it was not given (after a seek) gives no
            // sound, as a device's decoder would drop it; the decoder starts afresh.
            runCatching {
                val stream = Bitstream(packet.inputStream())
                val pcm = stream.readFrame()?.let { mp3.decodeFrame(it, stream) as SampleBuffer }
                pcm?.buffer?.copyOf(pcm.bufferLength) ?: ShortArray(0)
            }.getOrElse {
                mp3 = Decoder()
                ShortArray(0)
            }
        }
        val opus = OpusDecoder(48_000, 1)
        addAudioDecoder(MediaFormat.MIMETYPE_AUDIO_OPUS) { packet ->
            val pcm = ShortArray(5760)
            pcm.copyOf(opus.decode(packet, 0, packet.size, pcm, 0, pcm.size, false))
        }
        ShadowAudioTrack.addAudioDataListener { _, data, _ ->
            audioOut.addAndGet(data.size.toLong())
            lastAudioWrite.set(data.size.toLong())
        }
    }
}

@Implements(MediaRecorder::class)
class RecorderStandIn : ShadowMediaRecorder() {
    @Volatile private var recording = false
    private var writer: Thread? = null

    @Implementation override fun start() {
        super.start()
        val out = outputFileDescriptor?.let { FileOutputStream(it) } ?: FileOutputStream(outputPath)
        recording = true
        writer = Thread {
            var chunk = 0L
            while (recording) {
                out.write(DeviceMedia.tone(1600, start = chunk++ * 800))
                Thread.sleep(100)
            }
            out.flush()
        }.apply { isDaemon = true; start() }
    }

    @Implementation override fun stop() {
        recording = false
        writer?.join()
        super.stop()
    }
}

/** An audio decoder for mime, in the codec list under that name: each packet in, its PCM out. */
private fun addAudioDecoder(mime: String, decode: (ByteArray) -> ShortArray) {
    val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }
    ShadowMediaCodecList.addCodec(
        MediaCodecInfoBuilder.newBuilder().setName(mime)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build()).build()
    )
    ShadowMediaCodec.addDecoder(mime, ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, output ->
        val pcm = decode(ByteArray(input.remaining()).also { input.get(it) })
        output.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm)
        output.position(pcm.size * 2)
    })
}

@Implements(MediaCodec::class)
class DecoderStandIn : ShadowMediaCodec() {
    companion object {
        /** The access units the decoder took, in order, each with its key-frame flag. */
        val units = java.util.concurrent.CopyOnWriteArrayList<Pair<ByteArray, Boolean>>()
        @Volatile var keyFrame = false
    }

    @Implementation override fun native_queueInputBuffer(index: Int, offset: Int, size: Int, presentationTimeUs: Long, flags: Int) {
        keyFrame = flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
        super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags)
    }
}

class MediaStoreStandIn : ContentProvider() {
    private companion object {
        /** Ids are never reused, as in a real media store. */
        val lastId = AtomicLong()
    }

    private val rows: MutableMap<Long, ContentValues> = java.util.concurrent.ConcurrentHashMap()

    private fun file(id: Long) = File(context!!.filesDir, "media-store/$id")

    private fun file(uri: Uri) = file(ContentUris.parseId(uri))

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = lastId.incrementAndGet()
        rows[id] = ContentValues(values ?: ContentValues())
        return ContentUris.withAppendedId(uri, id).also { file(it).apply { parentFile?.mkdirs(); createNewFile() } }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val row = rows[ContentUris.parseId(uri)] ?: return 0
        values?.let { row.putAll(it) }
        // A finished recording can be played: the player knows its length from its size.
        if (values?.getAsInteger(MediaStore.MediaColumns.IS_PENDING) == 0) {
            val durationMs = (file(uri).length() * 8 / 128).toInt()
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context as Context, uri), ShadowMediaPlayer.MediaInfo(durationMs, 0))
        }
        return 1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        if (rows.remove(ContentUris.parseId(uri)) != null && file(uri).delete()) 1 else 0

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor? {
        // One row by its uri, or a collection's rows where "<column> = ?" holds.
        val byId = uri.lastPathSegment?.toLongOrNull()
        val ids = if (byId != null) listOf(byId).filter { it in rows } else rows.keys.filter { id ->
            selection == null || rows[id]?.getAsString(selection.substringBefore('=').trim()) == selectionArgs?.firstOrNull()
        }
        if (byId != null && ids.isEmpty()) return null
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns).apply {
            ids.forEach { id ->
                addRow(columns.map {
                    when (it) {
                        MediaStore.MediaColumns._ID -> id
                        OpenableColumns.SIZE -> file(id).length()
                        MediaStore.MediaColumns.OWNER_PACKAGE_NAME -> context!!.packageName
                        else -> rows[id]?.get(it)
                    }
                })
            }
        }
    }

    override fun getType(uri: Uri): String? = rows[ContentUris.parseId(uri)]?.getAsString(MediaStore.MediaColumns.MIME_TYPE)
}
