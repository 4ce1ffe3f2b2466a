/*
 * Renders a slide exercise's rich content: when the JSON holds non-blank "html", it is split into
 * markup and audio file names, media references are rewritten to a virtual https host, and the
 * markup is wrapped in a styled page shown in a restricted WebView, followed by one audio player
 * per file. Without html, the plain string is shown as text instead. The WebView's client answers
 * every resource request itself and serves only cached PNGs from the virtual host. Each derived
 * value is remembered on its input, so recomposition reuses it until the html changes.
 */
package com.example.vidoclient.tab.learning_material.slideexercise

import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.vidoclient.tab.learning_material.slideexercise.richcontent.SlideExerciseAudioPlayer
import com.example.vidoclient.tab.learning_material.slideexercise.richcontent.slideExerciseHasVisibleHtml
import com.example.vidoclient.tab.learning_material.slideexercise.richcontent.slideExercisePlainText
import com.example.vidoclient.tab.learning_material.slideexercise.richcontent.splitSlideExerciseAudio
import java.io.ByteArrayInputStream
import java.io.FileInputStream
import org.json.JSONObject

@Composable
fun SlideExerciseRichContent(
    content: JSONObject?,
    plain: String,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // A null content object and a missing html key both give an empty string here, which takes the
    // plain-text path.
    val raw = content?.optString("html").orEmpty()
    if (raw.isBlank()) {
        Text(
            slideExercisePlainText(plain),
            modifier = modifier.fillMaxWidth()
        )
        return
    }
    val split = remember(raw) { splitSlideExerciseAudio(raw) }
    // The html is hidden only when audio files were found and the remaining markup has nothing
    // visible. For example, content that is just an audio reference gives one file and invisible
    // markup, so showHtml is false and only the player appears. With no files, the html is always
    // shown.
    val showHtml = remember(split) {
        !(
            split.files.isNotEmpty() &&
                !slideExerciseHasVisibleHtml(split.html)
        )
    }
    val html = split.html
    // Rewrite asset:// and audio:// references to the virtual host served by the WebView client.
    val localMedia = remember(html) {
        html.replace(
            Regex(
                """(?:asset|audio)://([0-9a-fA-F]{64}\.(?:png|mp3|wav|m4a|aac))""",
                RegexOption.IGNORE_CASE
            )
        ) {
            val prefix = if (it.value.startsWith("audio:", true)) "audio" else "asset"
            "https://vido.local/$prefix/${it.groupValues[1].lowercase()}"
        }
    }
    // The rewritten markup is inserted unescaped into the body, and the CSS fits images and tables
    // to the view width.
    val doc = remember(localMedia) {
        """
        <!doctype html>
        <html>
        <head>
            <meta name="viewport"
                  content="width=device-width,initial-scale=1"/>
            <style>
                body {
                    font-family: sans-serif;
                    color: #183851;
                    font-size: 17px;
                    line-height: 1.45;
                    margin: 6px;
                    overflow-wrap: break-word;
                }
                p, li {
                    white-space: pre-wrap;
                }
                img {
                    max-width: 100%;
                    height: auto;
                }
                a {
                    color: #1674ca;
                }
                table {
                    max-width: 100%;
                }
            </style>
        </head>
        <body>$localMedia</body>
        </html>
        """.trimIndent()
    }
    // Keyed on context, so one client instance is reused across recompositions; it looks up the
    // media cache through that context.
    val client = remember(context) {
        object : WebViewClient() {
            /**
             * Returning true cancels every navigation, so tapping a link inside the page loads
             * nothing.
             */
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ) = true

            // Only cached PNG assets on the virtual host are served; everything else gets an empty response.
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                val uri = request?.url ?: return empty()
                // A path must have exactly two segments, the kind and the file name, e.g.
                // /asset/<name>.png. Anything off this host or of another shape is answered empty.
                if (uri.scheme != "https" ||
                    uri.host != "vido.local" ||
                    uri.pathSegments.size != 2
                ) return empty()
                val kind = uri.pathSegments[0]
                val name = uri.pathSegments[1]
                // Audio URLs reach this point too and get empty responses, since audio is played
                // by the players below rather than by the page.
                if (kind != "asset") return empty()
                val file =
                    SlideExerciseMediaCache.file(context, name)
                        ?: return empty()
                // Names were lowercased during rewriting, so an original .PNG reference still
                // passes this check.
                if (!name.endsWith(".png")) return empty()
                // Opening the file can throw, e.g. if it is gone after the cache lookup; any
                // exception becomes an empty response.
                return try {
                    WebResourceResponse(
                        "image/png",
                        null,
                        FileInputStream(file)
                    )
                } catch (_: Exception) {
                    empty()
                }
            }

            /**
             * A non-null empty body counts as an answer, so the WebView does not go on to load the
             * URL itself.
             */
            private fun empty() = WebResourceResponse(
                "text/plain",
                "UTF-8",
                ByteArrayInputStream(ByteArray(0))
            )
        }
    }
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        if (showHtml) {
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        // WRAP_CONTENT lets the page set its own height, which the modifier below
                        // caps at 280dp.
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        setBackgroundColor(
                            android.graphics.Color.TRANSPARENT
                        )
                        // JavaScript, file and content access, DOM storage and multiple windows
                        // are all off, so the page renders as static markup.
                        settings.run {
                            javaScriptEnabled = false
                            allowFileAccess = false
                            allowContentAccess = false
                            domStorageEnabled = false
                            setSupportMultipleWindows(false)
                        }
                        webViewClient = client
                        // Keeping the document in the tag lets update skip reloading when nothing
                        // changed. Setting it here avoids a second load right after creation.
                        tag = doc
                        loadDataWithBaseURL(
                            "https://vido.local/",
                            doc,
                            "text/html",
                            "UTF-8",
                            null
                        )
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 280.dp),
                update = { wv ->
                    // Reload only when the document actually changed.
                    if (wv.tag != doc) {
                        wv.tag = doc
                        wv.loadDataWithBaseURL(
                            "https://vido.local/",
                            doc,
                            "text/html",
                            "UTF-8",
                            null
                        )
                    }
                },
                onRelease = { it.destroy() }
            )
        }
        // key ties each player's state to its position and file name, so a changed list does not
        // pass one file's player state to another. Displayed numbers start at 1.
        split.files.forEachIndexed { index, name ->
            key(index, name) {
                SlideExerciseAudioPlayer(
                    fileName = name,
                    number = index + 1
                )
            }
        }
    }
}
