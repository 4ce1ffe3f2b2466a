// STAND-IN: the device's web engine (Robolectric's WebView runs no page and no script). A page
// loaded with loadDataWithBaseURL is kept and reported loaded to the WebViewClient; in a page with an
// editable <div id="editor">, the user's typing (type) goes in at the end of its last paragraph, and
// the scripts a page runs on it are carried out as a browser would: execCommand's bold, italic and
// underline switch the style of what is typed next, insertImage puts the image in at the caret, and
// reading its innerHTML answers the editor's HTML, JSON-encoded. Named in robolectric.properties.
package stubs

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class WebViewStandIn : ShadowWebView() {
    @RealObject private lateinit var view: WebView

    /** The editor's HTML, while the page has one. */
    var editor: String? = null
        private set
    private val styles = linkedSetOf<String>()

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        editor = data?.let { Regex("(?s)<div id=\"editor\"[^>]*>(.*)</div></body>").find(it)?.groupValues?.get(1) }
        styles.clear()
        Handler(Looper.getMainLooper()).post { webViewClient?.onPageFinished(view, "about:blank") }
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        Regex("document\\.execCommand\\('(\\w+)',false,(?:'([^']*)'|null)\\)").find(script)?.let { command ->
            val (name, value) = command.destructured
            when (name) {
                "bold", "italic", "underline" -> if (!styles.remove(name)) styles.add(name)
                "insertImage" -> insert("<img src=\"$value\">")
            }
        }
        val answer = if (script == "document.getElementById('editor').innerHTML") editor?.let(JSONObject::quote) ?: "null" else "null"
        callback?.let { Handler(Looper.getMainLooper()).post { it.onReceiveValue(answer) } }
    }

    /** The user types text at the caret, in the styles switched on; a new line starts a new paragraph. */
    fun type(text: String) {
        text.split('\n').forEachIndexed { index, line ->
            if (index > 0) editor = editor.orEmpty() + "<p><br></p>"
            val tags = styles.map { mapOf("bold" to "b", "italic" to "i", "underline" to "u").getValue(it) }
            insert(tags.joinToString("") { "<$it>" } + TextUtils.htmlEncode(line) + tags.reversed().joinToString("") { "</$it>" })
        }
    }

    private fun insert(html: String) {
        val current = editor ?: return
        editor = when {
            current.endsWith("<p><br></p>") -> current.removeSuffix("<p><br></p>") + "<p>$html</p>"
            current.endsWith("</p>") -> current.removeSuffix("</p>") + "$html</p>"
            else -> current + html
        }
    }
}
