// STAND-IN: the teacher's classroom station (a server that commands the students' machines) is not
// rebuilt here. This plain stand-in speaks the client's protocol on this machine only: it announces
// itself by UDP to 127.0.0.1:19101 every second, accepts the client on TCP 19100, records every line
// it receives, and sends the lines it is told to. Its upload port (19091) stores each student file
// under uploadDir and answers OK; its survey port (19191) records each answer line and answers OK.
// Teaching audio: on 8999 it streams a 440 Hz tone (16 kHz PCM) to each "LISTEN" client; on 8989
// it counts the PCM a "CLIENT" sends and streams the tone back.
// Exams: an HTTP server on 18080 serves the files put in webDir (the exam paper among them);
// examCommand builds the prepare/start/collect/cancel lines for the paper handed out last; the
// client's exam_status acks are recorded decoded too ("exam_status {...}"); the submission port
// (19090) stores each paper handed in under examDir and answers OK.
// Files: fileCommand serves a file and builds its download line; the collect port (19095) stores
// each file a student sends under collectDir.
// Slide exercises: slideCommand builds a start line from an exercise JSON and media files; the
// receipt port (19192) records each receipt or submission line and answers OK; the media port
// (19193) answers {"name"} requests from slideMedia with {"ok","size"}, a blank line and the bytes.
// Broadcasts: broadcastCommand starts a frame server on a port of its own for each start line it
// builds (screen, area, camera, sample student): it checks the AUTH token and streams a picture as
// JPEG frames, or the access units of an .h264 file as VH01 frames.
// Teacher audio: hlsCommand serves an MP3 file as a live HLS playlist (/live/audio.m3u8, a window of
// three two-second segments that moves on with time, the file's frames from the start again at its
// end); opusCommand sends a 440 Hz tone, Opus-encoded (Concentus), 20 ms a packet, as VOA1 + session
// id + RTP datagrams to the client's UDP port.
// The student's screen: the JPEGs of the [SCREEN] records among the client's lines are kept
// (screenFrames); sampleSourceCommand starts a relay that takes a source with the right token (OK,
// else NO) and keeps the JPEGs of its SSN1 frames (relayFrames).
// Group work: groupCommand builds a group session of three with the student (its sync and end
// lines); voteCommand opens and ends a leader vote, and a student's vote is recorded ("vote
// <candidate>") and acknowledged; voiceCommand starts the group's voice mixer on 12000+group: after
// CLIENT_READY it takes the student's PCM frames (mixerFrames, mixerLevel) and sends the other
// members' voices (a 440 Hz tone); presentationCommand starts a presentation whose audio relay
// answers AUTH with OK and streams the presenting group's voice (the tone).
// The group screen: a leader's request is granted with source_start (a second request, while the
// source is on, stops it with source_stop); on ready the relay connects to the leader's port with
// the source token, keeps the JPEGs of its SSN1 frames (groupScreenFrames) and sends source_active;
// groupViewCommand starts a frame server (as for a sample student) and sends view_start (or
// view_stop) to a member. Group files: a request is granted with a data port of its own that takes
// each file (JSON header, blank line, bytes; answered with its SHA-256) into groupFilesDir, and a
// peer send is completed for its recipients; offerCommand offers a file from Trần Thị Bình and
// serves it for download (header, bytes, delivered_bytes); forwardCommands relays what members
// submitted to the leader (a group document among them) as offers to the student, when the student
// plays the leader (groupCommand's self: the station can seat this one device as any member).
package stubs

import com.sun.net.httpserver.HttpServer
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.io.DataInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class TeacherStation(
    val name: String = "Lớp học VIDO",
    val serverId: String = UUID.randomUUID().toString(),
    private val tcpPort: Int = 19100,
    private val discoveryPort: Int = 19101,
    val uploadDir: File = Files.createTempDirectory("teacher-uploads").toFile(),
    val examDir: File = Files.createTempDirectory("teacher-exams").toFile(),
    val webDir: File = Files.createTempDirectory("teacher-web").toFile(),
    val collectDir: File = Files.createTempDirectory("teacher-collect").toFile()
) {
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val received = mutableListOf<String>()
    @Volatile private var running = false
    @Volatile private var client: Socket? = null
    private var out: OutputStream? = null
    private var server: ServerSocket? = null
    private var uploadServer: ServerSocket? = null
    private var examServer: ServerSocket? = null
    private var collectServer: ServerSocket? = null
    private var slideServer: ServerSocket? = null
    private var slideMediaServer: ServerSocket? = null

    /** The media files the station serves for slide exercises, by name ("<sha256>.<ext>"). */
    val slideMedia = java.util.concurrent.ConcurrentHashMap<String, ByteArray>()

    /** The session id of the exercise started last. */
    var slideSession = ""
        private set
    private var web: HttpServer? = null

    /** The paths the HTTP server was asked for, in order. */
    val webRequests = java.util.concurrent.CopyOnWriteArrayList<String>()

    /** The exam handed out last, and the epoch of the client's current connection. */
    private var exam = JSONObject()
    @Volatile private var epoch = ""
    private var surveyServer: ServerSocket? = null
    private var listenServer: ServerSocket? = null
    private var talkServer: ServerSocket? = null

    /** Teaching-audio clients connected now, and the PCM bytes talk clients have sent. */
    val audioClients = AtomicInteger()
    val talkBytes = AtomicLong()

    fun start(): TeacherStation {
        running = true
        server = listen(tcpPort)
        daemon("TeacherStation-announce") {
            DatagramSocket().use { udp ->
                val announce = JSONObject()
                    .put("type", "vido_teacher")
                    .put("server_id", serverId)
                    .put("name", name)
                    .put("ip", "127.0.0.1")
                    .put("android_port", tcpPort)
                    .toString().toByteArray(Charsets.UTF_8)
                while (running) {
                    runCatching { udp.send(DatagramPacket(announce, announce.size, loopback, discoveryPort)) }
                    Thread.sleep(1000)
                }
            }
        }
        uploadServer = listen(19091)
        examServer = listen(19090)
        collectServer = listen(19095)
        for ((server, dir) in listOf(uploadServer to uploadDir, examServer to examDir, collectServer to collectDir)) {
            acceptEach(server, "TeacherStation-uploads-${dir.name}") { receiveUpload(it, dir) }
        }
        slideServer = listen(19192)
        slideMediaServer = listen(19193)
        acceptEach(slideServer, "TeacherStation-slide") { receiveLine(it, "slide", "OK") }
        acceptEach(slideMediaServer, "TeacherStation-slide-media") {
            val name = JSONObject(BufferedReader(InputStreamReader(it.getInputStream())).readLine()).getString("name")
            val bytes = slideMedia[name]
            println("[teacher] slide media $name: ${bytes?.size ?: "unknown"}")
            val header = if (bytes == null) JSONObject().put("ok", false).put("error", "không có $name")
            else JSONObject().put("ok", true).put("size", bytes.size)
            it.getOutputStream().apply { write("$header\n\n".toByteArray()); bytes?.let(::write); flush() }
        }
        web = HttpServer.create(InetSocketAddress(loopback, 18080), 0).apply {
            createContext("/") { exchange ->
                val file = File(webDir, exchange.requestURI.path.removePrefix("/"))
                webRequests.add(exchange.requestURI.path)
                println("[teacher] GET ${exchange.requestURI.path}")
                val live = liveAudio(exchange.requestURI.path)
                if (live != null) {
                    exchange.sendResponseHeaders(200, live.size.toLong())
                    exchange.responseBody.use { it.write(live) }
                } else if (file.isFile) {
                    exchange.sendResponseHeaders(200, file.length())
                    exchange.responseBody.use { file.inputStream().use { input -> input.copyTo(it) } }
                } else {
                    exchange.sendResponseHeaders(404, -1)
                }
                exchange.close()
            }
            start()
        }
        surveyServer = listen(19191)
        acceptEach(surveyServer, "TeacherStation-surveys") { receiveLine(it, "survey answer", "OK\n") }
        listenServer = listen(8999)
        talkServer = listen(8989)
        for ((server, hello) in listOf(listenServer to "LISTEN", talkServer to "CLIENT")) {
            daemon("TeacherStation-$hello") {
                while (running) {
                    val socket = runCatching { server?.accept() }.getOrNull() ?: break
                    daemon("TeacherStation-$hello-client") { teachingAudio(socket, hello) }
                }
            }
        }
        daemon("TeacherStation-accept") {
            while (running) {
                val socket = runCatching { server?.accept() }.getOrNull() ?: break
                client = socket
                epoch = UUID.randomUUID().toString()
                synchronized(this) { out = socket.getOutputStream() }
                daemon("TeacherStation-read") { read(socket) }
            }
        }
        return this
    }

    private fun listen(port: Int) = ServerSocket().apply {
        reuseAddress = true
        bind(InetSocketAddress(loopback, port))
    }

    /** Handles each connection to server in turn, on a daemon thread, while the station runs. */
    private fun acceptEach(server: ServerSocket?, name: String, handle: (Socket) -> Unit) = daemon(name) {
        while (running) {
            val socket = runCatching { server?.accept() }.getOrNull() ?: break
            runCatching { socket.use(handle) }
        }
    }

    /** One line from a student (a survey answer, a slide receipt or submission): recorded and answered. */
    private fun receiveLine(socket: Socket, label: String, answer: String) {
        val line = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8)).readLine()
        println("[teacher] $label <- $line")
        synchronized(received) { received.add(line) }
        socket.getOutputStream().apply { write(answer.toByteArray()); flush() }
    }

    /** One ASCII line from a client, read byte by byte so that what follows it stays in the stream. */
    private fun asciiLine(input: java.io.InputStream) =
        generateSequence { input.read().takeIf { it >= 0 && it != '\n'.code } }.map { it.toChar() }.joinToString("")

    private fun sha256(file: File) =
        MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

    /** A UTF-8 JSON header ended by a blank line, read byte by byte so that what follows it stays in the stream. */
    private fun jsonHeader(input: DataInputStream): JSONObject {
        val header = ByteArrayOutputStream()
        while (!header.toString(Charsets.UTF_8.name()).endsWith("\n\n")) header.write(input.readByte().toInt())
        return JSONObject(header.toString(Charsets.UTF_8.name()).trim())
    }

    /** A 440 Hz tone, 20 ms a frame, to the socket while the station runs and the socket takes it. */
    private fun streamTone(socket: Socket) {
        var position = 0L
        while (running && runCatching { socket.getOutputStream().write(DeviceMedia.tone(640, start = position)) }.isSuccess) {
            position += 320
            Thread.sleep(20)
        }
    }

    /** A server on a free port of its own, closed with the station. */
    private fun freePort() = ServerSocket(0, 50, loopback).also { frameServers.add(it) }

    /** A student upload: a JSON header, a blank line, then `size` bytes; answered with OK. */
    private fun receiveUpload(socket: Socket, dir: File) {
        val input = DataInputStream(socket.getInputStream())
        val json = jsonHeader(input)
        val bytes = ByteArray(json.getLong("size").toInt()).also { input.readFully(it) }
        val name = File(json.optString("filename").ifBlank { json.getString("name") }).name
        File(dir, name).writeBytes(bytes)
        println("[teacher] upload ${json.optJSONObject("student")?.optString("name")}: $name (${bytes.size} bytes)")
        socket.getOutputStream().apply { write("OK\n".toByteArray()); flush() }
    }

    private fun teachingAudio(socket: Socket, hello: String) = socket.use {
        val input = socket.getInputStream()
        val first = asciiLine(input)
        if (first != hello) return@use
        println("[teacher] $hello client")
        audioClients.incrementAndGet()
        if (hello == "CLIENT") daemon("TeacherStation-talk-read") {
            val buffer = ByteArray(4096)
            while (true) {
                val n = runCatching { input.read(buffer) }.getOrDefault(-1)
                if (n < 0) break
                talkBytes.addAndGet(n.toLong())
            }
            println("[teacher] talk PCM received: ${talkBytes.get()} bytes")
        }
        streamTone(socket)
        audioClients.decrementAndGet()
    }

    /** The JPEGs of the client's [SCREEN] records, and of the frames its sample source sent to the relay. */
    val screenFrames = java.util.concurrent.CopyOnWriteArrayList<ByteArray>()
    val relayFrames = java.util.concurrent.CopyOnWriteArrayList<ByteArray>()

    /** Sources the relay refused (wrong token). */
    val relayRefusals = AtomicInteger()

    /** Reads the client's lines, and the [SCREEN] records (length, JPEG) between them. */
    private fun read(socket: Socket) {
        runCatching {
            val input = DataInputStream(java.io.BufferedInputStream(socket.getInputStream()))
            val bytes = ByteArrayOutputStream()
            while (true) {
                val next = input.read()
                if (next < 0) break
                if (next != '\n'.code) {
                    bytes.write(next)
                    if (bytes.size() == 8 && bytes.toString(Charsets.US_ASCII.name()) == "[SCREEN]") {
                        screenFrames.add(ByteArray(input.readInt()).also { input.readFully(it) })
                        bytes.reset()
                    }
                    continue
                }
                val line = bytes.toString(Charsets.UTF_8.name())
                bytes.reset()
                println("[teacher] <- $line")
                synchronized(received) { received.add(line) }
                if (line.contains("\"type\":\"exam_status\"")) {
                    val status = String(Base64.getUrlDecoder().decode(JSONObject(line).getString("payload")))
                    println("[teacher] exam_status $status")
                    synchronized(received) { received.add("exam_status $status") }
                }
                if (line.contains("\"__group_leader_vote__|")) answerVote(JSONObject(line).getString("command"))
                if (line.contains("\"__group_screen__|")) answerGroupScreen(JSONObject(JSONObject(line).getString("command").substringAfter('|')))
                if (line.contains("\"__group_file__|")) answerGroupFile(JSONObject(JSONObject(line).getString("command").substringAfter('|')))
                if (line.contains("\"type\":\"hello\"")) {
                    JSONObject(line).let { clientId = it.optString("client_id"); studentName = it.optString("student_name") }
                    send(JSONObject().put("type", "welcome").put("server_id", serverId).toString())
                }
            }
        }
    }

    /** Sends one line to the connected client; false while no client is connected. */
    fun send(line: String): Boolean = synchronized(this) {
        val stream = out ?: return false
        runCatching {
            stream.write((line + "\n").toByteArray(Charsets.UTF_8))
            stream.flush()
        }.isSuccess.also { if (it) println("[teacher] -> $line") }
    }

    /**
     * An exam command for the connected client. "prepare" hands out paper: served from webDir with
     * its SHA-256, under a new session id and token; "start" (in one second), "collect" and
     * "cancel" speak of the paper handed out last. extra adds fields or replaces them.
     */
    fun examCommand(kind: String, paper: File? = null, extra: Map<String, Any> = emptyMap()): String {
        if (kind == "prepare") {
            val file = paper!!.copyTo(File(webDir, paper.name), overwrite = true)
            val sha = sha256(file)
            exam = JSONObject()
                .put("session_id", "exam_" + UUID.randomUUID().toString().take(8))
                .put("token", UUID.randomUUID().toString())
                .put("url", "http://127.0.0.1:18080/${file.name}")
                .put("sha256", sha)
        }
        val hello = received().lastOrNull { it.contains("\"type\":\"hello\"") }
        val packet = JSONObject()
            .put("session_id", exam.optString("session_id"))
            .put("cid", hello?.let { JSONObject(it).optString("client_id") }.orEmpty())
        val now = System.currentTimeMillis() / 1000.0
        when (kind) {
            "prepare" -> packet.put("url", exam.getString("url")).put("sha256", exam.getString("sha256"))
                .put("token", exam.getString("token")).put("connection_epoch", epoch).put("class_name", name)
            "start" -> packet.put("connection_epoch", epoch).put("sent_at", now).put("start_at", now + 1)
            "collect" -> packet.put("token", exam.optString("token"))
        }
        extra.forEach { (key, value) -> packet.put(key, value) }
        return "[CMD] __exam_${kind}__|" + Base64.getUrlEncoder().encodeToString(packet.toString().toByteArray())
    }

    /** The URL of a file the station serves from webDir. */
    fun serve(file: File): String {
        file.copyTo(File(webDir, file.name), overwrite = true)
        return "http://127.0.0.1:18080/" + java.net.URLEncoder.encode(file.name, "UTF-8").replace("+", "%20")
    }

    /** The download line for a file, served from webDir; options such as "open=1" are added. */
    fun fileCommand(file: File, vararg options: String): String =
        (listOf("[CMD] __file_download__|${serve(file)}") + options).joinToString("|")

    /** The live HLS audio's two-second segments, each a run of whole MP3 frames, and its start. */
    private var liveSegments = emptyList<Pair<ByteArray, Double>>()
    private var liveSince = 0L

    /** The start line of a live HLS broadcast of an MP3 file (MPEG-1 or -2 layer III, constant bit rate). */
    fun hlsCommand(mp3: File): String {
        val bytes = mp3.readBytes()
        val frames = mutableListOf<Pair<Int, Double>>()
        var at = 0
        while (at + 4 <= bytes.size && bytes[at] == 0xFF.toByte() && (bytes[at + 1].toInt() and 0xE0) == 0xE0) {
            val mpeg1 = (bytes[at + 1].toInt() shr 3 and 1) == 1
            val kbps = (if (mpeg1) listOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
            else listOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160))[bytes[at + 2].toInt() shr 4 and 15]
            val rate = (if (mpeg1) listOf(44100, 48000, 32000) else listOf(22050, 24000, 16000))[bytes[at + 2].toInt() shr 2 and 3]
            val size = (if (mpeg1) 144 else 72) * kbps * 1000 / rate + (bytes[at + 2].toInt() shr 1 and 1)
            frames.add(at to (if (mpeg1) 1152.0 else 576.0) / rate)
            at += size
        }
        val segments = mutableListOf<Pair<ByteArray, Double>>()
        var first = 0
        while (first < frames.size) {
            var last = first
            var seconds = 0.0
            while (last < frames.size && seconds < 2.0) seconds += frames[last++].second
            val end = if (last < frames.size) frames[last].first else at
            segments.add(bytes.copyOfRange(frames[first].first, end) to seconds)
            first = last
        }
        liveSegments = segments
        liveSince = System.currentTimeMillis()
        return "[CMD] __teacher_audio_stream_start__|http://127.0.0.1:18080/live/audio.m3u8"
    }

    /** The live playlist, or one of its segments; null for any other path. */
    private fun liveAudio(path: String): ByteArray? {
        if (liveSegments.isEmpty() || !path.startsWith("/live/")) return null
        val name = path.removePrefix("/live/")
        if (name != "audio.m3u8") return name.removeSuffix(".mp3").toIntOrNull()?.let { liveSegments[it % liveSegments.size].first }
        val sequence = ((System.currentTimeMillis() - liveSince) / 2000).toInt()
        val lines = listOf("#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:2", "#EXT-X-MEDIA-SEQUENCE:$sequence") +
            (sequence until sequence + 3).flatMap { listOf("#EXTINF:%.3f,".format(liveSegments[it % liveSegments.size].second), "$it.mp3") }
        return lines.joinToString("\n", postfix = "\n").toByteArray()
    }

    @Volatile private var opusSending = false
    private var opusSender: Thread? = null

    /** The session id of the Opus broadcast started last. */
    var opusSession = ""
        private set

    /**
     * The prepare line of an Opus broadcast to the client's UDP port, and its sender, whose datagrams
     * come from the address from (the line names 127.0.0.1 as the teacher's).
     */
    fun opusCommand(port: Int, from: String = "127.0.0.1"): String {
        stopOpus()
        opusSession = hexToken().take(32)
        val sid = opusSession.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        opusSending = true
        opusSender = daemon("TeacherStation-opus") {
            val encoder = OpusEncoder(48_000, 1, OpusApplication.OPUS_APPLICATION_AUDIO)
            DatagramSocket(InetSocketAddress(from, 0)).use { udp ->
                var sequence = 0
                val packet = ByteArray(1500)
                while (opusSending) {
                    val size = encoder.encode(DeviceMedia.tone(1920, 48_000, sequence * 960L), 0, 960, packet, 0, packet.size)
                    val datagram = java.nio.ByteBuffer.allocate(32 + size).put("VOA1".toByteArray()).put(sid)
                        .put(0x80.toByte()).put(111).putShort(sequence.toShort()).putInt(sequence * 960).putInt(0x7654321)
                        .put(packet, 0, size).array()
                    udp.send(DatagramPacket(datagram, datagram.size, loopback, port))
                    sequence++
                    Thread.sleep(20)
                }
            }
        }
        return "[CMD] __teacher_audio_opus_prepare__|$opusSession|127.0.0.1|$port"
    }

    /** Ends the Opus sender; the stop line of its session. */
    fun stopOpus(): String {
        opusSending = false
        opusSender?.join()
        return "[CMD] __teacher_audio_opus_stop__|$opusSession"
    }

    /**
     * The start line of an exercise: each "asset://<file name>" or "audio://<file name>" in it names
     * one of the media files, which the station serves under its SHA-256 name; a missing
     * session_id or ticket gets a new one.
     */
    fun slideCommand(exercise: File, vararg media: File): String {
        var text = exercise.readText()
        for (file in media) {
            val sha = sha256(file)
            val name = "$sha.${file.extension}"
            slideMedia[name] = file.readBytes()
            text = text.replace("://${file.name}", "://$name")
        }
        val json = JSONObject(text)
        for (key in listOf("session_id", "ticket")) {
            if (!json.has(key)) json.put(key, UUID.randomUUID().toString().replace("-", ""))
        }
        slideSession = json.getString("session_id")
        return "[CMD] __slide_exercise_start__|" + Base64.getUrlEncoder().encodeToString(json.toString().toByteArray())
    }

    /** The papers handed in on 19090, oldest first. */
    fun examSubmissions(): List<JSONObject> =
        examDir.listFiles().orEmpty().sortedBy { it.lastModified() }.map { JSONObject(it.readText()) }

    private val frameServers = java.util.concurrent.CopyOnWriteArrayList<ServerSocket>()
    private val viewers = java.util.concurrent.CopyOnWriteArrayList<Socket>()

    /** The viewer connections the frame servers took (token accepted). */
    val viewerConnections = AtomicInteger()

    /**
     * The start line of a broadcast (kind: screen, screen-h264, area, area-h264, camera, sample) and
     * its frame server: after "AUTH <token>" (another token is answered NO) it sends the picture
     * source as a JPEG frame five times a second under the kind's magic, or, for an .h264 file
     * (Annex-B, access units delimited by AUD NALs, of the given size), its access units as VH01
     * frames ten times a second, key frames flagged, from the start again at its end. badToken puts
     * another token in the line than the server takes.
     */
    fun broadcastCommand(kind: String, source: File, size: String = "", badToken: Boolean = false): String {
        val (name, magic) = mapOf(
            "screen" to ("__screen_broadcast_start__" to "SB01"), "screen-h264" to ("__screen_broadcast_h264_start__" to "VH01"),
            "area" to ("__screen_area_broadcast_start__" to "SA01"), "area-h264" to ("__screen_area_broadcast_h264_start__" to "VH01"),
            "camera" to ("__camera_broadcast_start__" to "CB01"), "sample" to ("__sample_native_view_start__" to "SSN1"),
        ).getValue(kind)
        val token = hexToken()
        val frames: List<Pair<ByteArray, Boolean>>
        var (width, height) = size.split('x').map { it.toIntOrNull() ?: 0 } + listOf(0, 0)
        if (magic == "VH01") {
            frames = accessUnits(source.readBytes())
        } else {
            val picture = javax.imageio.ImageIO.read(source)
            width = picture.width
            height = picture.height
            val rgb = java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB)
            rgb.createGraphics().drawImage(picture, 0, 0, null)
            frames = listOf(ByteArrayOutputStream().also { javax.imageio.ImageIO.write(rgb, "jpg", it) }.toByteArray() to true)
        }
        val server = freePort()
        daemon("TeacherStation-$kind") {
            while (running) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                daemon("TeacherStation-$kind-viewer") { runCatching { socket.use { streamFrames(it, token, magic, frames, width, height) } } }
            }
        }
        val fields = if (kind == "sample") emptyList() else listOf(width, height)
        return (listOf("[CMD] $name", server.localPort, if (badToken) hexToken() else token) + fields).joinToString("|")
    }

    private fun hexToken() = (UUID.randomUUID().toString() + UUID.randomUUID()).replace("-", "").take(48)

    private fun streamFrames(socket: Socket, token: String, magic: String, frames: List<Pair<ByteArray, Boolean>>, width: Int, height: Int) {
        val auth = asciiLine(socket.getInputStream())
        val output = java.io.DataOutputStream(socket.getOutputStream())
        if (auth != "AUTH $token") {
            println("[teacher] $magic viewer refused")
            output.writeBytes("NO\n")
            return
        }
        output.writeBytes("OK\n")
        viewers.add(socket)
        viewerConnections.incrementAndGet()
        println("[teacher] $magic viewer connected")
        var id = 0
        while (running) {
            val (bytes, key) = frames[id % frames.size]
            output.writeBytes(magic)
            output.writeInt(++id)
            if (magic == "VH01") {
                output.writeInt(if (key) 1 else 0)
                output.writeInt(bytes.size)
            } else {
                output.writeInt(bytes.size)
                output.writeShort(width)
                output.writeShort(height)
            }
            output.write(bytes)
            output.flush()
            Thread.sleep(if (magic == "VH01") 100 else 200)
        }
    }

    /** An Annex-B stream cut at its access unit delimiters; a unit with an IDR slice is a key frame. */
    private fun accessUnits(stream: ByteArray): List<Pair<ByteArray, Boolean>> {
        val nals = (0 until stream.size - 3)
            .filter { stream[it] == 0.toByte() && stream[it + 1] == 0.toByte() && stream[it + 2] == 1.toByte() }
            .map { it to (stream[it + 3].toInt() and 0x1f) }
        val cuts = nals.filter { it.second == 9 }.map { (at, _) -> if (at > 0 && stream[at - 1] == 0.toByte()) at - 1 else at }
        return (cuts + stream.size).zipWithNext { from, to ->
            stream.copyOfRange(from, to) to nals.any { (at, type) -> type == 5 && at in from until to }
        }
    }

    /** The line that picks the student as the sample student, pushing to a relay started for it. */
    fun sampleSourceCommand(badToken: Boolean = false): String {
        val token = hexToken()
        val server = freePort()
        acceptEach(server, "TeacherStation-relay") { socket ->
            val input = DataInputStream(socket.getInputStream())
            val auth = asciiLine(input)
            if (auth != "AUTH $token") {
                relayRefusals.incrementAndGet()
                socket.getOutputStream().write("NO\n".toByteArray())
                return@acceptEach
            }
            socket.getOutputStream().write("OK\n".toByteArray())
            keepFrames(input, relayFrames)
        }
        return "[CMD] __sample_native_source_start__|push|${server.localPort}|${if (badToken) hexToken() else token}|5|60|640|0"
    }

    /** The connected student (from its hello). */
    var clientId = ""
        private set
    var studentName = ""
        private set

    /** The group session (32 hex digits) and the group the student was put in last. */
    val groupSession = UUID.randomUUID().toString().replace("-", "")
    var groupId = 0
        private set
    private var groupRevision = 0
    private var electionId = ""
    private val mixers = java.util.concurrent.CopyOnWriteArrayList<ServerSocket>()

    /** The student's PCM frames the mixer received, and the loudest sample of the last one. */
    val mixerFrames = AtomicInteger()
    val mixerLevel = AtomicInteger()

    /** Listeners of the presentation relay (token accepted) now connected. */
    val presentationListeners = AtomicInteger()
    private var presentationId = ""

    private fun groupLine(prefix: String, body: JSONObject) = "[CMD] $prefix|$body"

    /**
     * The sync line of a group of three: the student (online), Trần Thị Bình (online) and Lê Văn
     * Cường (offline), led by the device's member (selfLeader) or by Bình; the device is the student,
     * or the member self names; end=true ends the session.
     */
    fun groupCommand(group: Int, selfLeader: Boolean = false, end: Boolean = false, self: String = clientId): String {
        val body = JSONObject().put("protocol_version", 1).put("session_id", groupSession).put("revision", ++groupRevision)
        if (end) return groupLine("__group_session__", body.put("action", "end"))
        groupId = group
        leaderId = if (selfLeader) self else "hs-binh"
        val members = listOf(Triple(clientId, studentName, true), Triple("hs-binh", "Trần Thị Bình", true), Triple("hs-cuong", "Lê Văn Cường", false))
        return groupLine(
            "__group_session__", body.put("action", "sync").put("group_id", group).put("self_id", self).put("leader_id", leaderId)
                .put("members", org.json.JSONArray(members.map { (id, name, online) -> JSONObject().put("id", id).put("name", name).put("online", online) }))
        )
    }

    /** A leader vote of the group: "start" opens one for the given seconds, "end" ends it. */
    fun voteCommand(action: String, seconds: Int = 60): String {
        if (action == "start") electionId = "bau-" + UUID.randomUUID().toString().take(8)
        val body = JSONObject().put("action", action).put("session_id", groupSession).put("election_id", electionId).put("group_id", groupId)
        return groupLine("__group_leader_vote__", if (action == "start") body.put("duration_sec", seconds) else body)
    }

    private fun answerVote(command: String) {
        val vote = JSONObject(command.substringAfter('|'))
        if (vote.optString("action") != "vote") return
        println("[teacher] vote ${vote.getString("candidate_id")}")
        synchronized(received) { received.add("vote ${vote.getString("candidate_id")}") }
        send(groupLine("__group_leader_vote__", vote.put("action", "ack").put("accepted", true)))
    }

    /** Starts the group's voice mixer on 12000+group (once) and gives the line that opens group voice. */
    fun voiceCommand(group: Int): String {
        val port = 12000 + group
        if (mixers.none { it.localPort == port }) acceptEach(listen(port).also { mixers.add(it) }, "TeacherStation-mixer") { socket ->
            val input = DataInputStream(socket.getInputStream())
            if (asciiLine(input) != "CLIENT_READY") return@acceptEach
            println("[teacher] group $group voice client")
            daemon("TeacherStation-mixer-read") {
                val frame = ByteArray(640)
                while (runCatching { input.readFully(frame) }.isSuccess) {
                    mixerLevel.set((0 until 320).maxOf { kotlin.math.abs((frame[2 * it].toInt() and 0xff) or (frame[2 * it + 1].toInt() shl 8)) })
                    mixerFrames.incrementAndGet()
                }
            }
            streamTone(socket)
        }
        return "[CMD] __group_voice__|start|${loopback.hostAddress}|$port|Nhom $group|$studentName, Trần Thị Bình"
    }

    /**
     * A presentation of the group, heard by the class with group voice paused, its audio from a relay
     * started for it; stop=true ends it.
     */
    fun presentationCommand(group: Int, stop: Boolean = false): String {
        if (stop) return groupLine("__group_presentation__", JSONObject().put("v", 1).put("action", "stop").put("presentation_id", presentationId))
        val token = hexToken()
        presentationId = "tr-" + UUID.randomUUID().toString().take(8)
        val server = freePort()
        acceptEach(server, "TeacherStation-presentation") { socket ->
            if (asciiLine(socket.getInputStream()) != "AUTH $token") {
                socket.getOutputStream().write("NO\n".toByteArray())
                return@acceptEach
            }
            socket.getOutputStream().write("OK\n".toByteArray())
            presentationListeners.incrementAndGet()
            streamTone(socket)
            presentationListeners.decrementAndGet()
        }
        return groupLine(
            "__group_presentation__", JSONObject().put("v", 1).put("action", "start").put("presentation_id", presentationId)
                .put("session_id", groupSession).put("group_id", group).put("audience", "class").put("pause_group_voice", true)
                .put("receive_audio", true).put("port", server.localPort).put("token", token).put("chunk", 320).put("rate", 16000)
        )
    }

    /** Keeps the JPEGs of the SSN1 frames a source sends, until it ends. */
    private fun keepFrames(input: DataInputStream, frames: MutableList<ByteArray>) {
        while (running) {
            val magic = ByteArray(4).also { input.readFully(it) }
            check(String(magic) == "SSN1") { "not an SSN1 frame" }
            input.readInt()
            val size = input.readInt()
            input.readInt()
            frames.add(ByteArray(size).also { input.readFully(it) })
        }
    }

    /** The JPEGs the group screen relay took from the leader's source, and whether it is connected to it. */
    val groupScreenFrames = java.util.concurrent.CopyOnWriteArrayList<ByteArray>()
    @Volatile var groupSourceConnected = false
        private set
    private var groupSource: JSONObject? = null
    private var groupViewStream = ""

    private fun groupScreenKey(stream: String) =
        JSONObject().put("v", 1).put("session_id", groupSession).put("group_id", groupId).put("stream_id", stream)

    private fun answerGroupScreen(message: JSONObject) {
        val source = groupSource
        when (message.optString("action")) {
            "request" -> if (source == null) {
                groupSource = groupScreenKey("st-" + UUID.randomUUID().toString().take(8)).put("action", "source_start")
                    .put("source_token", hexToken()).put("fps", 5).put("quality", 60).put("max_width", 640)
                send(groupLine("__group_screen__", groupSource!!))
            } else {
                groupSource = null
                send(groupLine("__group_screen__", groupScreenKey(source.getString("stream_id")).put("action", "source_stop")))
            }
            "ready" -> if (source != null) daemon("TeacherStation-group-screen") {
                runCatching {
                    Socket(loopback, message.getInt("port")).use { socket ->
                        socket.getOutputStream().write("AUTH ${source.getString("source_token")}\n".toByteArray())
                        val input = DataInputStream(socket.getInputStream())
                        check(asciiLine(input) == "OK") { "the source refused the relay" }
                        groupSourceConnected = true
                        send(groupLine("__group_screen__", groupScreenKey(source.getString("stream_id")).put("action", "source_active")))
                        keepFrames(input, groupScreenFrames)
                    }
                }
                groupSourceConnected = false
                println("[teacher] group screen source ended")
            }
        }
    }

    /** The view_start of a group screen streaming the picture to a member (badToken: not the server's; presentationClass: a group presenting to the class), or its view_stop. */
    fun groupViewCommand(picture: File?, badToken: Boolean = false, presentationClass: Boolean = false): String {
        if (picture == null) return groupLine("__group_screen__", groupScreenKey(groupViewStream).put("action", "view_stop"))
        val (port, token) = broadcastCommand("sample", picture, badToken = badToken).split('|').drop(1)
        groupViewStream = "st-" + UUID.randomUUID().toString().take(8)
        return groupLine(
            "__group_screen__", groupScreenKey(groupViewStream).put("action", "view_start").put("port", port.toInt())
                .put("token", token).put("presentation_class", presentationClass)
        )
    }

    /** The files the group file relay received, and the group file lines it got from the client (decoded). */
    val groupFilesDir: File = Files.createTempDirectory("teacher-group-files").toFile()
    val groupFileLines = java.util.concurrent.CopyOnWriteArrayList<JSONObject>()
    private var leaderId = ""

    /** What members submitted to the leader: sender and file. */
    val leaderSubmissions = java.util.concurrent.CopyOnWriteArrayList<Pair<String, File>>()

    private fun hexId() = UUID.randomUUID().toString().replace("-", "")

    private fun answerGroupFile(message: JSONObject) {
        groupFileLines.add(message)
        val action = message.optString("action")
        if (action != "upload_request" && action != "peer_request") return
        val files = message.getJSONArray("files")
        val transfer = hexId()
        val token = hexToken()
        val server = freePort()
        val stored = AtomicInteger()
        acceptEach(server, "TeacherStation-group-upload") { socket ->
            val input = DataInputStream(java.io.BufferedInputStream(socket.getInputStream()))
            val header = jsonHeader(input)
            val reply = if (header.optString("transfer_id") != transfer || header.optString("token") != token) {
                JSONObject().put("ok", false).put("error", "Vé không hợp lệ")
            } else {
                val file = File(groupFilesDir, File(header.getString("filename")).name)
                file.writeBytes(ByteArray(header.getLong("size").toInt()).also { input.readFully(it) })
                if (message.optString("mode") == "submit_to_leader") {
                    val kept = File(groupFilesDir, "$transfer/${file.name}").apply { parentFile.mkdirs() }
                    leaderSubmissions += message.getString("sender_id") to file.copyTo(kept)
                }
                println("[teacher] group file ${file.name} (${file.length()} bytes)")
                JSONObject().put("ok", true).put("sha256", sha256(file))
            }
            socket.getOutputStream().write("$reply\n".toByteArray())
            // A peer send goes on to its recipients (the leader, or the members picked), who confirm it.
            if (reply.getBoolean("ok") && stored.incrementAndGet() == files.length() && action == "peer_request") {
                val recipients = message.getJSONArray("recipient_ids").length().coerceAtLeast(1)
                send(groupLine("__group_file__", JSONObject().put("action", "peer_uploaded").put("transfer_id", transfer)))
                send(groupLine("__group_file__", JSONObject().put("action", "peer_complete").put("transfer_id", transfer).put("successful", recipients).put("total", recipients)))
            }
        }
        val grant = if (action == "upload_request") "upload_granted" else "peer_granted"
        // A station answers over the network, not at once: the grant comes a moment later.
        Thread.sleep(300)
        send(groupLine("__group_file__", JSONObject().put("action", grant).put("request_id", message.getString("request_id")).put("transfer_id", transfer).put("port", server.localPort).put("token", token)))
    }

    /** The offers that relay each submission a member made to the leader, to the student leading the group. */
    fun forwardCommands(): List<String> = leaderSubmissions.map { (sender, file) -> offerCommand(file, sender) }

    /**
     * A member's offer of the file to the student (Trần Thị Bình's by default): the leader's to a
     * member, or a member's to the student leading the group; the file is served for download.
     */
    fun offerCommand(file: File, sender: String = "hs-binh"): String {
        val transfer = hexId()
        val token = hexToken()
        val server = freePort()
        acceptEach(server, "TeacherStation-group-download") { socket ->
            val input = DataInputStream(java.io.BufferedInputStream(socket.getInputStream()))
            val request = jsonHeader(input)
            val output = socket.getOutputStream()
            if (request.optString("transfer_id") != transfer || request.optString("token") != token) {
                output.write("{\"ok\":false,\"error\":\"Vé không hợp lệ\"}\n\n".toByteArray())
                return@acceptEach
            }
            val header = JSONObject().put("ok", true).put("filename", file.name).put("size", file.length()).put("sha256", sha256(file))
            output.write("$header\n\n".toByteArray())
            output.write(file.readBytes())
            output.write("{\"ok\":true,\"delivered_bytes\":${file.length()}}\n\n".toByteArray())
        }
        return groupLine(
            "__group_file__", JSONObject().put("action", "peer_offer").put("session_id", groupSession).put("group_id", groupId)
                .put("transfer_id", transfer).put("sender_id", sender)
                .put("sender_name", mapOf(clientId to studentName, "hs-binh" to "Trần Thị Bình", "hs-cuong" to "Lê Văn Cường")[sender])
                .put("mode", if (sender == leaderId) "send_to_members" else "submit_to_leader").put("port", server.localPort).put("token", token)
                .put("files", org.json.JSONArray().put(JSONObject().put("name", file.name).put("size", file.length())))
        )
    }

    /** Closes every viewer's stream, as a relay that restarts would. */
    fun dropViewers() {
        viewers.forEach { runCatching { it.close() } }
        viewers.clear()
    }

    fun received(): List<String> = synchronized(received) { received.toList() }

    fun hasReceived(text: String): Boolean = received().any { it.contains(text) }

    /** Closes the client's connection, as a station that goes away would. */
    fun dropClient() {
        runCatching { client?.close() }
        synchronized(this) { out = null }
    }

    fun stop() {
        running = false
        runCatching { client?.close() }
        runCatching { server?.close() }
        runCatching { uploadServer?.close() }
        runCatching { examServer?.close() }
        runCatching { collectServer?.close() }
        runCatching { slideServer?.close() }
        runCatching { slideMediaServer?.close() }
        runCatching { web?.stop(0) }
        runCatching { surveyServer?.close() }
        runCatching { listenServer?.close() }
        runCatching { talkServer?.close() }
        frameServers.forEach { runCatching { it.close() } }
        mixers.forEach { runCatching { it.close() } }
        stopOpus()
        dropViewers()
    }

    private fun daemon(name: String, body: () -> Unit) =
        Thread(body, name).apply { isDaemon = true; start() }
}
