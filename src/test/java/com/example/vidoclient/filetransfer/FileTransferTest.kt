/*
 * Robolectric tests of teacher-to-student file transfer and collection. A station command names a
 * file to download, and the app saves it under a receive folder in Downloads. The app then answers
 * with a JSON result keyed by xfer id, and may open the file, offer it for editing or show the
 * folder. Flags in the command control opening, clearing earlier files, opening the folder and the
 * saved name. The last test runs the other way: the teacher lists the received files and has one
 * sent back to the station.
 */
package com.example.vidoclient.filetransfer

import android.app.DownloadManager
import android.content.ContentUris
import android.content.Intent
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.Device
import stubs.TeacherStation
import java.io.File
import java.nio.file.Files
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Device.TABLET)
class FileTransferTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val device = Device(compose)
    private val station = TeacherStation()
    private val folder = Files.createTempDirectory("teacher-files").toFile()

    @After fun tearDown() {
        device.close()
        station.stop()
    }

    /**
     * Random bytes, so a byte-for-byte match proves the saved copy came from this file.
     */
    private fun file(name: String, size: Int = 3000) = File(folder, name).apply { writeBytes(Random.nextBytes(size)) }

    /** The client's answer of the given type for one transfer. */
    private fun answer(type: String, xfer: String): JSONObject {
        // Waits for any received line with the xfer id, then requires exactly one JSON answer of
        // the given type. single throws on none or on duplicates, and lines that aren't JSON are
        // skipped.
        device.waitFor("$type $xfer") { station.hasReceived("\"xfer_id\":\"$xfer\"") }
        return station.received().mapNotNull { runCatching { JSONObject(it) }.getOrNull() }.single { it.optString("type") == type && it.optString("xfer_id") == xfer }
    }

    /** The files in the receive folder of the device's Downloads, by name. */
    private fun downloads(): Map<String, ByteArray> {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val projection = arrayOf(MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME)
        // Only rows whose relative path is the app's receive folder are read; files elsewhere in
        // Downloads are left out.
        return resolver.query(
            collection, projection, "${MediaStore.Downloads.RELATIVE_PATH} = ?",
            arrayOf("Download/VIDO Class Manager/TeacherFileReceiver/"), null
        )!!.use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor else null }.map {
                // The cursor is stepped until moveToNext returns false. Column 0 is the id and
                // column 1 the name, following projection, and toMap keeps the last of any rows
                // with the same name.
                it.getString(1) to resolver.openInputStream(ContentUris.withAppendedId(collection, it.getLong(0)))!!.readBytes()
            }.toList().toMap()
        }
    }

    @Test fun pdfToOpenIsSavedAcknowledgedAndShown() {
        device.joinClass(station.start())
        val pdf = file("Bai tap 1.pdf")
        station.send(station.fileCommand(pdf, "open=1", "xfer=t1"))
        val ack = answer("file_transfer_result", "t1")
        assertTrue(ack.getBoolean("ok"))
        assertEquals("Bai tap 1.pdf", ack.getString("filename"))
        // The saved copy must match the sent bytes exactly.
        assertArrayEquals(pdf.readBytes(), downloads().getValue("Bai tap 1.pdf"))
        device.waitFor("the viewer") { device.started.any { it.action == Intent.ACTION_VIEW && it.type == "application/pdf" } }
        val view = device.started.single { it.action == Intent.ACTION_VIEW }
        // The viewer gets read access to the saved copy, and the content it reads is the sent
        // file.
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(pdf.readBytes(), RuntimeEnvironment.getApplication().contentResolver.openInputStream(view.data!!)!!.readBytes())
    }

    @Test fun editableFileIsOfferedForEditing() {
        device.joinClass(station.start())
        station.send(station.fileCommand(file("Phieu hoc tap.docx"), "open=1", "xfer=t2"))
        device.waitFor("the edit notice") { device.shows("Phieu hoc tap.docx vào Bộ nhớ trong/Tải về/VIDO Class Manager/TeacherFileReceiver") }
        // A .docx sent with open=1 is not opened for viewing; instead the app offers to edit it.
        assertTrue(device.started.none { it.action == Intent.ACTION_VIEW })
        device.tap("Mở để chỉnh sửa")
        val edit = device.started.single { it.action == Intent.ACTION_EDIT }
        // The editor is granted write access to a MediaStore content URI.
        assertTrue(edit.flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION != 0)
        assertTrue(edit.dataString!!.startsWith("content://media/"))
    }

    @Test fun failedDownloadIsReportedAndUnfitNamesAreCleaned() {
        device.joinClass(station.start())
        station.send("[CMD] __file_download__|http://127.0.0.1:18080/missing.pdf|xfer=t3")
        val failed = answer("file_transfer_result", "t3")
        assertFalse(failed.getBoolean("ok"))
        // A 404 from the station reaches the teacher as the error text with its HTTP code.
        assertEquals("Không tải được tệp: HTTP 404", failed.getString("err"))

        // name is percent-encoded UTF-8 and decodes to bài:1?.pdf. Its ':' and '?' each become
        // '_', giving bài_1_.pdf.
        station.send(station.fileCommand(file("de.pdf"), "name=b%C3%A0i%3A1%3F.pdf", "xfer=t4"))
        assertEquals("bài_1_.pdf", answer("file_transfer_result", "t4").getString("filename"))
        assertEquals(setOf("bài_1_.pdf"), downloads().keys)
    }

    @Test fun clearRemovesEarlierFilesAndOpenDirShowsTheFolder() {
        device.joinClass(station.start())
        station.send(station.fileCommand(file("a.pdf"), "xfer=t5"))
        station.send(station.fileCommand(file("b.txt"), "xfer=t6"))
        answer("file_transfer_result", "t6")
        assertEquals(setOf("a.pdf", "b.txt"), downloads().keys)

        // clear=1 removes a.pdf and b.txt before c.pdf is saved, and open_dir=1 shows the
        // Downloads folder instead of the file.
        station.send(station.fileCommand(file("c.pdf"), "clear=1", "open_dir=1", "xfer=t7"))
        answer("file_transfer_result", "t7")
        assertEquals(setOf("c.pdf"), downloads().keys)
        device.waitFor("the folder") { device.started.any { it.action == DownloadManager.ACTION_VIEW_DOWNLOADS } }
        assertTrue(device.started.none { it.action == Intent.ACTION_VIEW })
    }

    @Test fun teacherCollectsTheReceivedFiles() {
        device.joinClass(station.start())
        val work = file("Bai lam.docx", 5000)
        station.send(station.fileCommand(work, "xfer=t8"))
        answer("file_transfer_result", "t8")

        station.send("[CMD] __collect_list__|xfer=c1")
        assertEquals("[\"Bai lam.docx\"]", answer("collect_list_result", "c1").getJSONArray("files").toString())
        // The file name is form-encoded, with '+' standing for the space in "Bai lam.docx".
        station.send("[CMD] __collect_send__|xfer=c2|host=127.0.0.1|port=19095|file=Bai+lam.docx")
        assertTrue(answer("collect_done", "c2").getBoolean("ok"))
        val collected = File(station.collectDir, "Bai lam.docx")
        // Waits until the whole file has arrived before the bytes are compared.
        device.waitFor("the collected file") { collected.length() == work.length() }
        assertArrayEquals(work.readBytes(), collected.readBytes())

        // A file the device never received is reported with ok false and its name in err.
        station.send("[CMD] __collect_send__|xfer=c3|host=127.0.0.1|port=19095|file=khong-co.docx")
        val missing = answer("collect_done", "c3")
        assertFalse(missing.getBoolean("ok"))
        assertEquals("Không tìm thấy tệp: khong-co.docx", missing.getString("err"))
    }
}
