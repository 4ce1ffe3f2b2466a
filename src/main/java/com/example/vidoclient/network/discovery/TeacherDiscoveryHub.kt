/*
 * Listens for UDP broadcast announcements and passes each valid teacher to every subscribed owner.
 * The first subscribe opens a shared socket and starts a daemon receive thread. Each later
 * subscribe registers its callbacks and replays teachers heard in the last 10 seconds. When the
 * last owner unsubscribes, the socket is closed and the cache is cleared, which ends the thread.
 * The listener map, cache and socket fields are guarded by synchronized(this), and callbacks are
 * always invoked after that lock is released.
 */
package com.example.vidoclient.network.discovery

import com.example.vidoclient.network.TeacherInfo

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException

import kotlin.text.Charsets
import kotlin.text.Regex

import org.json.JSONObject

object TeacherDiscoveryHub {
    /**
     * A server_id must match this 8-4-4-4-12 hex layout as a whole string, or the packet is
     * dropped.
     */
    private val serverIdPattern = Regex(
        "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"
    )

    private data class Listener(
        val onTeacherFound: (TeacherInfo) -> Unit,
        val onStatus: (String) -> Unit
    )

    /**
     * Keyed by owner, so subscribing the same owner again replaces its callbacks instead of adding
     * a second pair.
     */
    private val listeners = linkedMapOf<Any, Listener>()
    /**
     * Keyed by server id, so a newer packet from the same server overwrites the stored teacher and
     * its timestamp.
     */
    private val recent = linkedMapOf<String, Pair<TeacherInfo, Long>>()
    private var listeningSocket: DatagramSocket? = null
    private var listeningPort = 19101

    fun subscribe(
        owner: Any,
        onTeacherFound: (TeacherInfo) -> Unit,
        onStatus: (String) -> Unit,
        port: Int = 19101
    ) {
        val snapshot: List<TeacherInfo>
        val statusToReport: String?
        synchronized(this) {
            listeners[owner] = Listener(onTeacherFound, onStatus)
            // A teacher stamped at t=5000 is not replayed to a subscriber arriving at t=16000,
            // because the cutoff is then 6000.
            val cutoff = System.currentTimeMillis() - 10_000L
            snapshot = recent.values
                .filter { it.second >= cutoff }
                .map { it.first }
            var openError: String? = null
            if (listeningSocket == null) {
                try {
                    // The socket is created unbound so that reuseAddress can be set before bind.
                    listeningSocket = DatagramSocket(null).also { udp ->
                        udp.reuseAddress = true
                        // The unbound socket is closed and the error rethrown, so the outer catch
                        // reports it and listeningSocket stays null.
                        try { udp.bind(InetSocketAddress(port)) } catch (e: Exception) { udp.close(); throw e }
                        // The 2-second timeout makes receive return periodically, so the loop can
                        // check isClosed again.
                        udp.soTimeout = 2_000
                        udp.broadcast = true
                        listeningPort = port
                        Thread(
                            { receiveLoop(udp) },
                            "VIDO-Teacher-Discovery"
                        ).apply {
                            isDaemon = true
                            start()
                        }
                    }
                } catch (exc: Exception) {
                    openError = "Không mở được UDP discovery: ${exc.message.orEmpty()}"
                }
            } else if (listeningPort != port) {
                // A subscriber asking for a different port still shares the open socket; it is
                // only told the port in use.
                openError = "UDP discovery đang chạy ở cổng $listeningPort"
            }
            statusToReport = openError
        }
        // runCatching keeps one failing callback from stopping the rest of the replay.
        snapshot.forEach { info -> runCatching { onTeacherFound(info) } }
        statusToReport?.let { message ->
            runCatching { onStatus(message) }
        }
    }

    fun unsubscribe(owner: Any) {
        synchronized(this) {
            listeners.remove(owner)
            if (listeners.isEmpty()) {
                // Closing the socket makes the blocked receive throw SocketException, which ends
                // receiveLoop.
                listeningSocket?.close()
                listeningSocket = null
                recent.clear()
            }
        }
    }

    private fun receiveLoop(udp: DatagramSocket) {
        // Datagrams longer than 4096 bytes are truncated, so their JSON fails to parse and is
        // reported through onStatus.
        val buffer = ByteArray(4096)
        while (!udp.isClosed) {
            try {
                val packet = DatagramPacket(buffer, buffer.size)
                udp.receive(packet)
                val payload = JSONObject(String(packet.data, packet.offset, packet.length, Charsets.UTF_8))
                if (payload.optString("type") != "vido_teacher") continue
                val serverId = payload.optString("server_id").trim()
                if (!serverIdPattern.matches(serverId)) continue
                val senderIp = packet.address?.hostAddress.orEmpty()
                val advertisedIp = payload.optString("ip").trim()
                // The packet's source address takes precedence, and the advertised ip field is
                // used only when that address is blank.
                val ip = senderIp.ifBlank { advertisedIp }
                // A missing android_port defaults to 19100, and values outside the range such as 0
                // or 70000 drop the packet.
                val port = payload.optInt("android_port", 19100)
                if (ip.isBlank() || port !in 1..65535) continue
                val teacher = TeacherInfo(
                    name = payload.optString("name", "VIDO Class Manager"),
                    ip = ip,
                    port = port,
                    serverId = serverId
                )
                val targets: List<Listener>
                synchronized(this) {
                    // The cache is updated before listeners are notified, so an owner subscribing
                    // now still sees this teacher in its snapshot.
                    recent[serverId] = teacher to System.currentTimeMillis()
                    targets = listeners.values.toList()
                }
                targets.forEach { listener -> runCatching { listener.onTeacherFound(teacher) } }
            } catch (e: SocketTimeoutException) {
                continue
            } catch (e: SocketException) {
                // Only a closed socket ends the loop; other socket errors are retried.
                if (udp.isClosed) break
            } catch (exc: Exception) {
                // Other errors, such as malformed JSON, go to every listener's onStatus, and the
                // loop keeps receiving.
                val targets = synchronized(this) { listeners.values.toList() }
                targets.forEach { listener ->
                    runCatching { listener.onStatus("Lỗi dò máy giáo viên: ${exc.message.orEmpty()}") }
                }
            }
        }
        synchronized(this) {
            // The field is cleared only if it still points to this loop's socket, so a newer
            // socket opened by a later subscribe is left in place.
            if (listeningSocket === udp) {
                listeningSocket = null
            }
        }
    }
}
