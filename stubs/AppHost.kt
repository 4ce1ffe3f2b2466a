// STAND-IN: the device (touch screen, system pickers and permission dialogs, the part of Android that
// starts services). AppHost runs MainActivity under Robolectric on a tablet-sized screen, next to a
// TeacherStation stand-in, and follows an action file line by line:
//   mvn -B -q test -Dtest=AppHost -Dactions=stubs/first-run.txt
// Device is the part that plays the device; the tests use it too.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.example.vidoclient.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Device.TABLET)
class AppHost {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun run() {
        val actions = File(System.getProperty("actions") ?: error("pass -Dactions=<file>"))
        val station = TeacherStation().start()
        val device = Device(compose).launch()
        try {
            actions.readLines().map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
                println("> $line")
                device.perform(line, station)
            }
        } finally {
            device.close()
            station.stop()
        }
    }
}

class Device(private val compose: ComposeTestRule) {
    companion object {
        const val TABLET = "w1280dp-h800dp-land-mdpi"
    }

    lateinit var controller: ActivityController<MainActivity>
    val startedIntents = mutableListOf<String>()

    fun launch(): Device {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return this
    }

    fun close() {
        runCatching { controller.pause().stop().destroy() }
    }

    /** Runs what the app's threads posted and records the activities it started. */
    fun pump() {
        shadowOf(Looper.getMainLooper()).idle()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedActivity ?: break
            startedIntents.add(intent.toString())
        }
        compose.waitForIdle()
    }

    fun waitFor(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            pump()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; screen: ${texts()}")
            Thread.sleep(50)
        }
    }

    /** Every text on screen, in all windows (dialogs included), field contents too. */
    fun texts(): List<String> =
        compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
            }
            .filter { it.isNotBlank() }

    fun shows(text: String): Boolean = texts().any { it.contains(text) }

    fun tap(text: String) {
        waitFor("\"$text\"") { shows(text) }
        compose.onAllNodes(hasText(text, substring = true))[0].performClick()
        pump()
    }

    fun type(label: String, text: String) {
        waitFor("field \"$label\"") { shows(label) }
        compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true))[0].performTextReplacement(text)
        pump()
    }

    fun sleep(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            pump()
            Thread.sleep(20)
        }
    }

    fun shot(name: String): File {
        pump()
        val view = controller.get().window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    fun show() {
        pump()
        println("screen:")
        texts().forEach { println("  | $it") }
        println("toast: ${ShadowToast.getTextOfLatestToast()}")
        println("intents: $startedIntents")
    }

    fun perform(line: String, station: TeacherStation) {
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        when {
            word.startsWith("#") -> Unit
            word == "tap" -> tap(rest)
            word == "type" -> type(rest.substringBefore('='), rest.substringAfter('='))
            word == "wait" -> waitFor("\"$rest\"") { shows(rest) }
            word == "gone" -> waitFor("\"$rest\" to go") { !shows(rest) }
            word == "show" -> show()
            word == "shot" -> println("saved ${shot(rest).path}")
            word == "sleep" -> sleep(rest.toLong())
            word == "teacher" -> waitFor("the client to connect") { station.send(rest) }
            word == "expect" -> waitFor("the teacher to receive \"$rest\"") { station.hasReceived(rest) }
            else -> error("unknown action: $line")
        }
    }
}
