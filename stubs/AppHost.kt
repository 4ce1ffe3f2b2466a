// STAND-IN: the device (touch screen, system pickers and permission dialogs, the part of Android that
// starts services, the display that gives each SurfaceView on screen its surface and shows the app's
// window to a screen capture). AppHost runs MainActivity under Robolectric on a tablet-sized screen, next to a
// TeacherStation stand-in, and follows an action file line by line:
//   mvn -B -q test -Dtest=AppHost -Dactions=stubs/first-run.txt
// Device is the part that plays the device; the tests use it too.
package stubs

import android.app.Activity
import android.app.Service
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.media.ImageReader
import android.os.Looper
import android.provider.Settings
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.example.vidoclient.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Device.TABLET)
class AppHost {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun run() {
        val actions = File(System.getProperty("actions") ?: error("pass -Dactions=<file>"))
        val station = TeacherStation().start()
        Device.withoutVpnConsent()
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

        /** The consent request of a device where the app's VPN was not allowed yet. */
        const val VPN_CONSENT = "stubs.VPN_CONSENT"

        fun withoutVpnConsent() = ShadowVpnService.setPrepareResult(Intent(VPN_CONSENT))
    }

    lateinit var scenario: ActivityScenario<MainActivity>
    lateinit var activity: MainActivity
    /** The activities the app started (from a chooser: what the user picks it for), described. */
    val started = mutableListOf<Intent>()
    val startedIntents get() = started.map { "$it ${it.dataString.orEmpty()}".trim() }
    private val pendingRequests = mutableListOf<Intent>()
    val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0
    private var lastPump = System.currentTimeMillis()
    private var answeredPermissions: Any? = null
    private val surfaces = mutableMapOf<SurfaceView, SurfaceHolder>()

    /** While true, the user refuses the permissions the app asks for. */
    var refusePermissions = false

    fun launch(): Device {
        DeviceMedia.install()
        Robolectric.setupContentProvider(DocumentsStandIn::class.java, DocumentsStandIn.AUTHORITY)
        // Time passes as pump lets it, so an endless animation (a spinner) never blocks the test.
        compose.mainClock.autoAdvance = false
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity = it }
        return this
    }

    fun close() {
        runCatching { scenario.close() }
        services.values.forEach { runCatching { it.destroy() } }
    }

    /**
     * Runs what the app's threads posted, lets the app's time pass, records the activities it
     * started, and creates, starts
     * and destroys the services it starts and stops, as Android would.
     */
    fun pump() {
        // The app's coroutine delays run on the test clock: it keeps pace with real time, as a
        // device's would.
        val now = System.currentTimeMillis()
        compose.mainClock.advanceTimeBy(now - lastPump)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastPump))
        lastPump = now
        val app = shadowOf(RuntimeEnvironment.getApplication())
        if (::activity.isInitialized) {
            // The permission dialog: the user allows (or refuses) what the app asks for.
            val request = shadowOf(activity).lastRequestedPermission
            if (request != null && request !== answeredPermissions) {
                answeredPermissions = request
                if (!refusePermissions) app.grantPermissions(*request.requestedPermissions)
                val result = if (refusePermissions) PackageManager.PERMISSION_DENIED else PackageManager.PERMISSION_GRANTED
                activity.onRequestPermissionsResult(
                    request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result }
                )
                // The dialog is closed: the activity may ask again (Android clears this flag when the
                // permission controller answers).
                Activity::class.java.getDeclaredField("mHasCurrentPermissionsRequest")
                    .apply { isAccessible = true }.setBoolean(activity, false)
            }
            while (true) {
                val request = shadowOf(activity).nextStartedActivityForResult ?: break
                pendingRequests.add(request.intent)
            }
        }
        while (true) {
            val intent = app.nextStartedActivity ?: break
            started.add(
                if (intent.action == Intent.ACTION_CHOOSER) intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
                else intent
            )
            when {
                // The user allows the overlay in the settings screen and comes back to the app.
                intent.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION -> {
                    ShadowSettings.setCanDrawOverlays(true)
                    scenario.moveToState(Lifecycle.State.STARTED)
                    scenario.moveToState(Lifecycle.State.RESUMED)
                }
                // The app's own launcher intent brings its activity to the front.
                intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intent.`package` == activity.packageName ->
                    scenario.moveToState(Lifecycle.State.RESUMED)
            }
        }
        while (true) {
            val intent = app.nextStartedService ?: break
            val name = intent.component?.className ?: continue
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create()
            }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = app.nextStoppedService ?: break
            services.remove(intent.component?.className)?.destroy()
        }
        services.entries.removeAll { (_, service) ->
            shadowOf(service.get()).isStoppedBySelf.also { if (it) service.destroy() }
        }
        // The display gives each SurfaceView on screen a surface, and takes it back when the view goes.
        val surfaceViews = windows().flatMap(::views).filterIsInstance<SurfaceView>().filter { it.isAttachedToWindow }
        for (view in surfaceViews.filter { it !in surfaces }) {
            val holder = shadowOf(view).fakeSurfaceHolder
            val surface = ImageReader.newInstance(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), PixelFormat.RGBA_8888, 2).surface
            val shown = object : SurfaceHolder by holder { override fun getSurface() = surface }
            surfaces[view] = shown
            holder.callbacks.forEach { it.surfaceCreated(shown) }
        }
        for (view in surfaces.keys.filter { it !in surfaceViews }) {
            val shown = surfaces.remove(view)!!
            shadowOf(view).fakeSurfaceHolder.callbacks.forEach { it.surfaceDestroyed(shown) }
            shown.surface.release()
        }
        if (::activity.isInitialized) ProjectionStandIn.show(activity.window.decorView)
        shadowOf(Looper.getMainLooper()).idle()
        // State the app changed outside of Compose (a singleton's) reaches the screen. Android's
        // frame loop does this; the one Compose started in an earlier test of the same run is gone.
        Snapshot.sendApplyNotifications()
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

    /** Every text on screen, in all windows (dialogs and overlays included), field contents too. */
    fun texts(): List<String> =
        // A hidden activity has no Compose hierarchy on screen: then only the overlays show.
        (runCatching {
            compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
                .fetchSemanticsNodes()
                .flatMap { node ->
                    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
                }
        }.getOrDefault(emptyList()) + windows().flatMap(::viewTexts))
            .filter { it.isNotBlank() }

    /** The root views of every window the app has added (its activity, dialogs, overlays). */
    fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        return (global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<*>)
            .filterIsInstance<View>()
    }

    fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun viewTexts(view: View): List<String> = views(view).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    fun shows(text: String): Boolean = texts().any { it.contains(text) }

    /** Clicks the first (or the index-th) node showing exactly text, else the first one whose text contains it. */
    fun tap(text: String, index: Int = 0) {
        waitFor("\"$text\"") { shows(text) }
        val exact = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
        val node = compose.onAllNodes(hasText(text, substring = !exact))[index]
        // A node further down a scrolling list is scrolled into view first, as a user would; the
        // scroll animates, so the clock runs by itself meanwhile.
        compose.mainClock.autoAdvance = true
        runCatching { node.performScrollTo() }
        compose.mainClock.autoAdvance = false
        node.performClick()
        pump()
    }

    /** Launches the app and joins the class of a started station, as a student would. */
    fun joinClass(station: TeacherStation, studentName: String = "Nguyễn Văn An") {
        launch()
        tap("${station.name} - 127.0.0.1")
        type("Họ tên học viên", studentName)
        tap("Vào lớp")
        waitFor("the connected screen") { shows("Rời lớp") }
    }

    /** The user types text in the editor of the web page on screen. */
    fun write(text: String) {
        val page = windows().flatMap(::views).filterIsInstance<WebView>().first { shadowOf(it) is WebViewStandIn }
        (shadowOf(page) as WebViewStandIn).type(text)
        pump()
    }

    /** Clicks the n-th check box (or other toggle) on screen. */
    fun tick(n: Int) {
        compose.onAllNodes(isToggleable())[n - 1].performClick()
        pump()
    }

    fun type(label: String, text: String) {
        waitFor("field \"$label\"") { shows(label) }
        compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true))[0].performTextReplacement(text)
        pump()
    }

    /** Answers the app's oldest pending document request (open or save) with the file at path, as the picker's document. */
    fun pick(path: String) {
        val isPick = { intent: Intent -> intent.action?.endsWith("_DOCUMENT") == true || intent.action == Intent.ACTION_GET_CONTENT }
        waitFor("a document request") { pendingRequests.any(isPick) }
        val request = pendingRequests.first(isPick)
        pendingRequests.remove(request)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(DocumentsStandIn.uri(File(path))))
        pump()
    }

    /** The user allows the app's pending VPN consent request. */
    fun consent() {
        waitFor("the VPN consent request") { pendingRequests.any { it.action == VPN_CONSENT } }
        val request = pendingRequests.first { it.action == VPN_CONSENT }
        pendingRequests.remove(request)
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent())
        pump()
    }

    /** The user allows (or refuses) the app's pending screen capture request. */
    fun shareScreen(allow: Boolean = true) {
        val isCapture = { intent: Intent -> intent.component?.className.orEmpty().contains("MediaProjection") }
        waitFor("the screen capture request") { pendingRequests.any(isCapture) }
        val request = pendingRequests.first(isCapture)
        pendingRequests.remove(request)
        shadowOf(activity).receiveResult(request, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent())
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
        val view = activity.window.decorView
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
        println("services: ${services.keys}")
    }

    fun perform(line: String, station: TeacherStation) {
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        when {
            word.startsWith("#") -> Unit
            // tap <text>#<n>: the n-th node showing the text
            word == "tap" -> rest.substringAfterLast('#', "").toIntOrNull()?.let { tap(rest.substringBeforeLast('#'), it - 1) } ?: tap(rest)
            word == "tick" -> tick(rest.toInt())
            word == "type" -> type(rest.substringBefore('='), rest.substringAfter('='))
            word == "wait" -> waitFor("\"$rest\"") { shows(rest) }
            word == "gone" -> waitFor("\"$rest\" to go") { !shows(rest) }
            word == "show" -> show()
            word == "shot" -> println("saved ${shot(rest).path}")
            word == "sleep" -> sleep(rest.toLong())
            word == "teacher" -> waitFor("the client to connect") { station.send(rest) }
            word == "expect" -> waitFor("the teacher to receive \"$rest\"") { station.hasReceived(rest) }
            word == "drop" -> station.dropClient()
            word == "pick" -> pick(rest)
            word == "consent" -> consent()
            word == "refuse" -> refusePermissions = rest != "off"
            // exam <prepare|start|collect|cancel> [paper file] [key=value ...]
            word == "exam" -> {
                val args = rest.split(' ').filter { it.isNotBlank() }
                val paper = args.drop(1).firstOrNull { '=' !in it }?.let(::File)
                val extra = args.drop(1).filter { '=' in it }.associate { arg ->
                    val value = arg.substringAfter('=')
                    arg.substringBefore('=') to (value.toBooleanStrictOrNull() ?: value.toIntOrNull() ?: value)
                }
                val command = station.examCommand(args[0], paper, extra)
                waitFor("the client to connect") { station.send(command) }
            }
            // file <path> [option ...]: the teacher stand-in sends the file (open=1, clear=1, ...)
            word == "file" -> {
                val args = rest.split(' ').filter { it.isNotBlank() }
                val command = station.fileCommand(File(args[0]), *args.drop(1).toTypedArray())
                waitFor("the client to connect") { station.send(command) }
            }
            // slide <exercise.json> [media file ...] / slide-stop: the teacher stand-in starts / stops
            // a slide exercise
            word == "slide" -> {
                val args = rest.split(' ').filter { it.isNotBlank() }.map(::File)
                val command = station.slideCommand(args[0], *args.drop(1).toTypedArray())
                waitFor("the client to connect") { station.send(command) }
            }
            word == "slide-stop" -> station.send("[CMD] __slide_exercise_stop__|${station.slideSession}")
            // broadcast <kind> <picture or .h264 file> [WxH] [bad-token]: the teacher stand-in starts a
            // broadcast (screen, screen-h264, area, area-h264, camera, sample); drop-viewers ends its streams
            word == "broadcast" -> {
                val args = rest.split(' ').filter { it.isNotBlank() }
                val command = station.broadcastCommand(
                    args[0], File(args[1]), args.getOrElse(2) { "" }.takeIf { 'x' in it }.orEmpty(), "bad-token" in args
                )
                waitFor("the client to connect") { station.send(command) }
            }
            word == "drop-viewers" -> station.dropViewers()
            // share-screen [refuse]: the user answers the app's screen capture request; sample-source
            // [bad-token]: the teacher stand-in picks the student as the sample student, its relay
            // taking the frames
            word == "share-screen" -> shareScreen(rest != "refuse")
            word == "sample-source" -> station.sampleSourceCommand(rest == "bad-token").let { command ->
                waitFor("the client to connect") { station.send(command) }
            }
            // media <file> [pos=<s>] [vol=<0-100>] [spd=<x>]: the teacher stand-in opens the file on the
            // client's media player; hls <mp3 file>: starts a live HLS broadcast of it; opus <udp port>
            // [from address]: starts an Opus broadcast; opus-stop: stops it
            word == "media" -> {
                val args = rest.split(' ').filter { it.isNotBlank() }
                val command = (listOf("[CMD] __media_open__|${station.serve(File(args[0]))}") + args.drop(1)).joinToString("|")
                waitFor("the client to connect") { station.send(command) }
            }
            word == "hls" -> station.hlsCommand(File(rest)).let { command -> waitFor("the client to connect") { station.send(command) } }
            word == "opus" -> {
                val args = rest.split(' ').filter { it.isNotBlank() }
                val command = station.opusCommand(args[0].toInt(), args.getOrElse(1) { "127.0.0.1" })
                waitFor("the client to connect") { station.send(command) }
            }
            word == "opus-stop" -> station.send(station.stopOpus())
            // group <g> [leader]: the teacher stand-in puts the student in group g (of three; leader: the
            // student leads it); group-end ends the group session; vote <start|end>: a leader vote;
            // voice <g> / voice-stop: group voice with the group's mixer; present <g> / present-stop: the
            // group presents, its audio from a relay
            // group <g> [leader] [as=<member id>]: as=hs-binh / as=hs-cuong seats the device as that member
            word == "group" -> {
                val args = rest.split(' ')
                val self = args.firstOrNull { it.startsWith("as=") }?.removePrefix("as=")
                waitFor("the client to connect") {
                    station.send(station.groupCommand(args[0].toInt(), "leader" in args, self = self ?: station.clientId))
                }
            }
            word == "group-end" -> station.send(station.groupCommand(0, end = true))
            word == "vote" -> station.send(station.voteCommand(rest))
            word == "voice" -> station.send(station.voiceCommand(rest.toInt()))
            word == "voice-stop" -> station.send("[CMD] __group_voice__|stop")
            word == "present" -> station.send(station.presentationCommand(rest.toInt()))
            word == "present-stop" -> station.send(station.presentationCommand(0, stop = true))
            // group-view <picture> [bad-token] [class] / group-view-stop: the leader's screen relayed to the
            // member; offer <file>: Trần Thị Bình sends the student a group file
            word == "group-view" -> rest.split(' ').let { station.send(station.groupViewCommand(File(it[0]), "bad-token" in it, "class" in it)) }
            word == "group-view-stop" -> station.send(station.groupViewCommand(null))
            word == "offer" -> station.send(station.offerCommand(File(rest)))
            // forward: the members' submissions go to the student leading the group; write <text>:
            // the user types in the page's editor (a new line: \n)
            word == "forward" -> station.forwardCommands().forEach(station::send)
            word == "write" -> write(rest.replace("\\n", "\n"))
            // The user leaves the app (home button): it is stopped until it brings itself back.
            word == "home" -> {
                scenario.moveToState(Lifecycle.State.CREATED)
                pump()
            }
            else -> error("unknown action: $line")
        }
    }
}

/** The documents the system picker hands out: content://stubs.documents/<path of the file>, with their name and size. */
class DocumentsStandIn : ContentProvider() {
    companion object {
        const val AUTHORITY = "stubs.documents"

        fun uri(file: File): Uri = Uri.Builder().scheme("content").authority(AUTHORITY).path(file.absolutePath).build()
    }

    private fun file(uri: Uri) = File(uri.path!!)

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val values = mapOf(OpenableColumns.DISPLAY_NAME to file(uri).name, OpenableColumns.SIZE to file(uri).length())
        return MatrixCursor(columns).apply { addRow(columns.map { values[it] }) }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
}
