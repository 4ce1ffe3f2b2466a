/*
 * Robolectric tests of the group editor. The student edits rich text in a WebView, saves a draft,
 * exports a PDF and submits to the group leader. The leader merges all parts into one PDF for the
 * teacher. The last test works without the UI: it encodes and decodes editor packages and merges
 * them in a chosen order. tearDown tells the command router and the group file session manager
 * that the client disconnected, so no group carries into the next test.
 */
package com.example.vidoclient.group

import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.example.vidoclient.group.bridge.GroupCommandRouter
import com.example.vidoclient.group.editor.GroupEditorMerger
import com.example.vidoclient.group.editor.GroupEditorPackage
import com.example.vidoclient.group.filetransfer.GroupFileSessionManager
import com.example.vidoclient.group.session.GroupWireProtocol
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.Device
import stubs.TeacherStation
import stubs.WebViewStandIn
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Device.TABLET)
class GroupEditorTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val device = Device(compose)
    private val station = TeacherStation().start()
    private val folder = Files.createTempDirectory("group-editor").toFile()

    @After fun tearDown() {
        device.close()
        station.stop()
        GroupCommandRouter.disconnected()
        GroupFileSessionManager.disconnected()
    }

    /**
     * Returns the editor content held by the first WebView's shadow, which must be a
     * WebViewStandIn, or null until a WebView exists.
     */
    private fun editor(): String? =
        device.windows().flatMap(device::views).filterIsInstance<WebView>().map { shadowOf(it) as WebViewStandIn }.firstOrNull()?.editor

    /** Seats the device as the member (the student by default) and opens the editor. */
    private fun openEditor(self: String = station.clientId, leader: Boolean = false) {
        // Group 3 is used throughout; self is the id the device plays, and leader marks whether
        // that member leads.
        station.send(station.groupCommand(3, selfLeader = leader, self = self))
        device.waitFor("the group") { device.shows("👥 Nhóm 3") || device.shows("Trình soạn thảo") }
        // The editor may already be offered without opening the group first, so the group is
        // tapped only while its button shows.
        if (device.shows("👥 Nhóm 3")) device.tap("👥 Nhóm 3")
        device.tap("Trình soạn thảo")
        device.waitFor("the editor to load") { editor() != null }
    }

    /**
     * Submitting as a given member id lets one device stand in for several members in turn.
     */
    private fun submit(text: String, self: String = station.clientId) {
        openEditor(self)
        device.write(text)
        device.tap("Nộp cho nhóm trưởng")
        device.waitFor("the leader to receive it") { device.shows("Nhóm trưởng đã nhận bài nộp thành công.") }
        device.tap("Đóng")
    }

    private fun pdfText(file: File) = Loader.loadPDF(file).use { PDFTextStripper().getText(it) }

    @Test fun boldItalicTextAndAnImageAreSavedAndComeBackAfterReopening() {
        device.joinClass(station)
        openEditor()
        device.tap("B")
        device.write("Phần đậm")
        device.tap("B")
        device.tap("I")
        device.write(" phần nghiêng")
        device.tap("I")
        device.tap("Chèn ảnh")
        device.pick("stubs/slide-picture.png")
        device.waitFor("the image") { editor()!!.contains("<img src=\"data:image/png;base64,") }
        device.tap("Lưu và đóng")
        device.waitFor("the editor to close") { !device.shows("Chèn ảnh") }

        device.tap("Trình soạn thảo")
        device.waitFor("the draft") { editor()?.contains("<b>Phần đậm</b><i> phần nghiêng</i>") == true }
        assertTrue(editor()!!.contains("<img src=\"data:image/png;base64,"))
    }

    @Test fun draftExportsToAPdfOfTheStudentsText() {
        device.joinClass(station)
        openEditor()
        device.write("Bài soạn của An về quang hợp")
        device.tap("Xuất PDF nháp")
        val pdf = File(folder, "nhap.pdf")
        // The picked path is where the export lands, so the PDF is read back from it.
        device.pick(pdf.path)
        device.waitFor("the export") { device.shows("Đã lưu PDF vào thư mục được chọn") }
        assertTrue(pdfText(pdf).contains("Bài soạn của An về quang hợp"))
    }

    @Test fun aSubmittedDocumentShowsOnTheLeadersList() {
        device.joinClass(station)
        submit("Phần của An")
        openEditor(self = "hs-binh", leader = true)
        // The station forwards the earlier submission so the leader's list can show it.
        station.forwardCommands().forEach(station::send)
        device.waitFor("the leader's list") { device.shows("Các thành viên đã nộp: Nguyễn Văn An") }
    }

    @Test fun leaderMergesThePartsInTheChosenOrderAndSubmitsThePdfToTheTeacher() {
        device.joinClass(station)
        submit("Phần của An")
        submit("Phần của Cường", self = "hs-cuong")
        openEditor(self = "hs-binh", leader = true)
        // The leader's own text becomes the third part, next to the two submissions.
        device.write("Phần của Bình")
        station.forwardCommands().forEach(station::send)
        device.waitFor("both submissions") { device.shows("Lê Văn Cường") && device.shows("Nguyễn Văn An") }
        device.tap("Ghép bài / Nộp giáo viên")
        device.waitFor("the parts") { device.shows("Có 3 bài để ghép:") }
        device.tap("Hiện sắp xếp bài nộp")
        // The first part moves down one place.
        val first = device.texts().first { it.startsWith("1. ") }.removePrefix("1. ")
        // Moves the first part, whose name was taken without its "1. " prefix, down one place; it
        // must then appear as "2. ".
        device.tap("↓")
        device.waitFor("the new order") { device.shows("2. $first") }
        // The order as shown after the move, used to check the PDF.
        val order = (1..3).map { n -> device.texts().first { it.startsWith("$n. ") } }
        device.tap("Xem trước bản ghép")
        // The preview HTML is loaded into a WebView and must contain a submitted part.
        device.waitFor("the preview") { device.windows().flatMap(device::views).filterIsInstance<WebView>().any { shadowOf(it).lastLoadDataWithBaseURL?.data?.contains("Phần của Cường") == true } }
        device.tap("Nộp PDF cho giáo viên")
        device.waitFor("the teacher's receipt") { device.shows("Đã nộp PDF cho giáo viên thành công.") }

        val text = pdfText(File(station.groupFilesDir, "Bai_ghep_Nhom_3.pdf"))
        // Sorting the shown order by position in the PDF text leaves it unchanged only if the PDF
        // keeps the chosen order. indexOf gives -1 for a missing part, so the next line checks
        // presence too.
        assertEquals(order, order.sortedBy { text.indexOf(it) })
        assertTrue(order.all { text.contains(it) } && text.contains("Phần của An") && text.contains("Phần của Bình"))
    }

    /**
     * A session with a 32-hex id, group 3 and two members, a and b, used only by the package test.
     */
    private val session = GroupWireProtocol.Session(
        "0123456789abcdef0123456789abcdef", 1, 3, "a", "a",
        listOf(GroupWireProtocol.Member("a", "An", true), GroupWireProtocol.Member("b", "Bình", true))
    )

    /**
     * Builds a zip in memory from name and bytes pairs, so a package can be made with entries
     * missing.
     */
    private fun zip(vararg entries: Pair<String, ByteArray>) = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip -> entries.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry() } }
    }.toByteArray()

    @Test fun packagesAreCheckedAndTheMergeFollowsTheOrder() {
        val png = File("stubs/slide-picture.png").readBytes()
        val html = "<html><body><p>Bài của An</p><img src=\"data:image/png;base64,${android.util.Base64.encodeToString(png, android.util.Base64.NO_WRAP)}\"></body></html>"
        val doc = GroupEditorPackage.fromEditorHtml(session.sessionId, 3, "a", html)
        val bytes = GroupEditorPackage.encode(doc)
        // Decoding with the matching id, group and author gives back the one image, byte for byte.
        assertEquals(png.toList(), GroupEditorPackage.decode(bytes, Triple(session.sessionId, 3, "a")).images.values.single().toList())

        // Not a package, a package without its image, a package of another author.
        assertThrows(Exception::class.java) { GroupEditorPackage.decode("not a zip".toByteArray()) }
        val manifest = "{\"format\":\"vgroupdoc\",\"version\":1,\"session_id\":\"${session.sessionId}\",\"group_id\":3,\"author_id\":\"b\"}"
        // Holds the manifest and content but no image entry, so decode fails with
        // IllegalStateException.
        val missing = zip("manifest.json" to manifest.toByteArray(), "content.html" to doc.html.toByteArray())
        assertTrue(assertThrows(IllegalStateException::class.java) { GroupEditorPackage.decode(missing) }.message!!.startsWith("Thiếu ảnh"))
        // Expecting author b for a package by a is an IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { GroupEditorPackage.decode(bytes, Triple(session.sessionId, 3, "b")) }
        // A style sheet link and an image source out of quotes are refused like a script.
        listOf("<link rel=\"stylesheet\" href=\"bai.css\">", "<img src=hinh.png>").forEach { part ->
            assertThrows(IllegalArgumentException::class.java) { GroupEditorPackage.fromEditorHtml(session.sessionId, 3, "a", "<html><body>$part</body></html>") }
        }

        val other = GroupEditorPackage.encode(GroupEditorPackage.fromEditorHtml(session.sessionId, 3, "b", "<html><body><p>Bài của Bình</p></body></html>"))
        val parts = listOf(GroupEditorMerger.Part("a", "An", bytes), GroupEditorMerger.Part("b", "Bình", other))
        // The order lists b before a, so b's part is numbered 1 and comes first in the merged
        // HTML.
        val merged = GroupEditorMerger.mergeHtml(session, GroupEditorMerger.Snapshot(parts, listOf("b", "a")))
        assertTrue(merged.indexOf("1. Bình") in 0 until merged.indexOf("2. An"))
        assertTrue(merged.indexOf("Bài của Bình") < merged.indexOf("Bài của An"))
        // An order that leaves out a part is refused.
        assertThrows(IllegalArgumentException::class.java) { GroupEditorMerger.mergeHtml(session, GroupEditorMerger.Snapshot(parts, listOf("a"))) }
    }
}
