/*
 * Builds locked-down WebViews that host either a contenteditable editor page or a static preview,
 * and drives the editor through evaluateJavascript. create supplies the settings and client.
 * loadEditor fills the editor page. format and insertPng act on the #editor div through
 * document.execCommand, and extract reads its innerHTML back wrapped in a standalone HTML page.
 * Each script looks up the element with id editor, so it needs the page from loadEditor to be
 * loaded.
 */
package com.example.vidoclient.group.editor

import android.annotation.SuppressLint
import android.content.Context
import android.util.Base64
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONTokener
import java.io.ByteArrayInputStream

object GroupEditorWeb {
    @SuppressLint("SetJavaScriptEnabled")
    fun create(context: Context, editable: Boolean, onReady: () -> Unit = {}): WebView = WebView(context).apply {
        // Script is enabled only for editable views, so a preview view renders its HTML without
        // running any.
        settings.javaScriptEnabled = editable
        settings.domStorageEnabled = false
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        settings.blockNetworkLoads = true
        settings.javaScriptCanOpenWindowsAutomatically = false
        settings.setSupportMultipleWindows(false)
        webViewClient = object : WebViewClient() {
            // Fires after every finished load, so onReady runs again each time loadEditor or
            // loadPreview reloads the view.
            override fun onPageFinished(view: WebView?, url: String?) = onReady()
            // Every subresource request gets an empty text/plain reply, and every navigation is
            // cancelled, so the page can show only the markup handed to it directly.
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?) =
                WebResourceResponse("text/plain", "UTF-8", ByteArrayInputStream(ByteArray(0)))
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?) = true
        }
    }

    fun loadEditor(view: WebView, doc: GroupEditorPackage.Document?) {
        // With no document, the editor starts with one empty paragraph holding a line break
        // instead of an empty div.
        val body = doc?.let { GroupEditorPackage.innerBody(GroupEditorPackage.renderHtml(it)) } ?: "<p><br></p>"
        val html = """<!DOCTYPE html><html><head><meta charset="UTF-8"><meta name="viewport" content="width=device-width,initial-scale=1.0">
          <style>body{background:#eaf0f6;padding:10px;font-family:sans-serif;}#editor{background:white;min-height:85vh;border:1px solid #bdcce0;padding:18px;line-height:1.55;font-size:16px;overflow-wrap:anywhere}img{max-width:100%;height:auto}@media print{body{background:white;padding:0}#editor{min-height:0;border:0;padding:0}}</style>
          </head><body><div id="editor" contenteditable="true">$body</div></body></html>"""
        view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    fun loadPreview(view: WebView, html: String) {
        val head = """<meta name="viewport" content="width=device-width,initial-scale=1.0">
<style>
  html, body { width:100%; max-width:100%; margin:0; overflow-x:hidden; }
  body { box-sizing:border-box; padding:12px; overflow-wrap:anywhere; }
  body * { box-sizing:border-box; max-width:100% !important; min-width:0 !important; }
  img, svg, video, canvas { max-width:100% !important; height:auto !important; }
  table { width:100% !important; table-layout:fixed; border-collapse:collapse; }
  td, th { overflow-wrap:anywhere; word-break:break-word; }
  pre, code { white-space:pre-wrap !important; overflow-wrap:anywhere; }
</style>"""
        // Only the first closing head tag, matched case-insensitively, receives the responsive
        // styles; HTML without one is loaded unchanged.
        val responsiveHtml = html.replaceFirst("</head>", "$head</head>", ignoreCase = true)
        view.settings.useWideViewPort = false
        view.loadDataWithBaseURL(null, responsiveHtml, "text/html", "UTF-8", null)
    }

    fun format(view: WebView, command: String) {
        // The command text is pasted into the script unescaped, which is why it is limited to this
        // fixed set of names.
        if (command !in setOf("bold", "italic", "underline", "insertUnorderedList", "insertOrderedList")) return
        view.evaluateJavascript("document.getElementById('editor').focus();document.execCommand('$command',false,null);", null)
    }

    fun insertPng(view: WebView, png: ByteArray) {
        require(png.size <= GroupEditorPackage.MAX_IMAGE)
        // NO_WRAP keeps the Base64 on one line, and its alphabet contains no quotes, so it can sit
        // inside the single-quoted script literal.
        val encoded = Base64.encodeToString(png, Base64.NO_WRAP)
        view.evaluateJavascript("document.getElementById('editor').focus();document.execCommand('insertImage',false,'data:image/png;base64,$encoded');", null)
    }

    fun extract(view: WebView, callback: (Result<String>) -> Unit) {
        view.evaluateJavascript("document.getElementById('editor').innerHTML") { raw ->
            callback(runCatching {
                // evaluateJavascript returns its result JSON-encoded. JSONTokener turns the quoted
                // string back into raw HTML, and any non-string result, such as JSON null, becomes
                // a failed Result.
                val body = (JSONTokener(raw).nextValue() as? String)
                    ?: error("Không đọc được nội dung từ trình soạn thảo")
                "<!DOCTYPE html><html><head><meta charset='UTF-8'></head><body style=\"font-family:'Segoe UI';font-size:11pt\">$body</body></html>"
            })
        }
    }
}
