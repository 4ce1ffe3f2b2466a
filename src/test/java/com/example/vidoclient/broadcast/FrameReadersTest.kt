/*
 * Checks that the five binary frame readers apply one set of header checks, and that the sample
 * view-start command parses as expected. Each reader is looked up by its four-letter kind in
 * readers and fed a frame that frame builds in memory. One loop therefore drives every reader
 * through the same good and bad cases.
 */
package com.example.vidoclient.broadcast

import com.example.vidoclient.broadcast.camerabroadcast.CameraBroadcastProtocol
import com.example.vidoclient.broadcast.samplestudent.SampleNativeProtocol
import com.example.vidoclient.broadcast.screenareabroadcast.ScreenAreaBroadcastProtocol
import com.example.vidoclient.broadcast.screenbroadcast.ScreenBroadcastProtocol
import com.example.vidoclient.broadcast.screenbroadcast.h264.H264StreamProtocol
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException

class FrameReadersTest {
    /**
     * Maps each kind to its reader; the key is also the magic a valid frame starts with.
     */
    private val readers = mapOf<String, (DataInputStream) -> Any>(
        "SB01" to ScreenBroadcastProtocol::readFrame,
        "SA01" to ScreenAreaBroadcastProtocol::readFrame,
        "CB01" to CameraBroadcastProtocol::readFrame,
        "SSN1" to SampleNativeProtocol::readFrame,
        "VH01" to H264StreamProtocol::readFrame,
    )

    /** A frame header as the teacher writes it for magic, then payload bytes. */
    private fun frame(magic: String, kind: String, length: Int, payload: Int = length): ByteArray =
        ByteArrayOutputStream().also { bytes ->
            DataOutputStream(bytes).apply {
                writeBytes(magic)
                writeInt(7)
                // VH01 headers carry one more int before the length and no two shorts after it, so
                // the length sits at a different offset for that kind.
                if (kind == "VH01") writeInt(1)
                writeInt(length)
                if (kind != "VH01") {
                    writeShort(48)
                    writeShort(32)
                }
                // payload defaults to length. A smaller payload gives a frame that ends early, and
                // zero gives a header alone.
                write(ByteArray(payload))
            }
        }.toByteArray()

    private fun read(kind: String, bytes: ByteArray) = readers.getValue(kind)(DataInputStream(bytes.inputStream()))

    @Test fun eachFrameReaderRefusesABadMagicAnOversizeLengthAndAShortFrame() {
        for (kind in readers.keys) {
            read(kind, frame(kind, kind, 3))
            assertThrows(kind, IOException::class.java) { read(kind, frame("JUNK", kind, 3)) }
            // One byte over each reader's limit: 2 MiB + 1 = 2,097,153 for VH01, and 16 MiB + 1 =
            // 16,777,217 for the others.
            val oversize = if (kind == "VH01") 2 * 1024 * 1024 + 1 else 16 * 1024 * 1024 + 1
            val refused = assertThrows(kind, IOException::class.java) { read(kind, frame(kind, kind, oversize, 0)) }
            // The oversize frame has no payload, so a reader that read before checking the length
            // would fail with EOFException instead of its own IOException.
            assertFalse("$kind checks the length before reading", refused is EOFException)
            // A length of 3 with only 2 payload bytes must surface as EOFException, not as a
            // silent short read.
            assertThrows(kind, EOFException::class.java) { read(kind, frame(kind, kind, 3, 2)) }
        }
    }

    @Test fun sampleViewStartTakesPortTokenAndAnOptionalRelayHost() {
        // 16 characters repeated three times gives a 48-character token.
        val token = "0123456789abcdef".repeat(3)
        // The "[CMD] " prefix is accepted, and with no fourth field the host is null.
        assertEquals(SampleNativeProtocol.ViewStart(null, 19300, token), SampleNativeProtocol.parseViewStart("[CMD] __sample_native_view_start__|19300|$token"))
        assertEquals("10.0.0.9", SampleNativeProtocol.parseViewStart("__sample_native_view_start__|19300|$token|10.0.0.9")?.host)
        // Port 70000 is above the 65535 maximum, so the command is refused as null.
        assertNull(SampleNativeProtocol.parseViewStart("__sample_native_view_start__|70000|$token"))
        // Dropping one character leaves a 47-character token, which the parser refuses.
        assertNull(SampleNativeProtocol.parseViewStart("__sample_native_view_start__|19300|${token.drop(1)}"))
    }
}
