/*
 * Turns editor HTML with inline PNG data URIs into a Document whose images are keyed by generated
 * image URIs. It packs that Document into a ZIP holding a manifest, the HTML and one entry per
 * referenced image, and unpacks such a ZIP back into a Document. Sizes, names, identity and HTML
 * content are checked on the way in and on the way out. The imgSrc pattern finds every image
 * source in each step, validHtml gates all three document paths, and isPng gates every image.
 * renderHtml turns the image URIs back into data URIs for display, and innerBody extracts the body
 * content.
 */
package com.example.vidoclient.group.editor

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONObject

object GroupEditorPackage {
    /**
     * The HTML limit counts UTF-8 bytes. The package cap is checked separately after compression,
     * so a package can fail even when each part is within its own limit.
     */
    const val MAX_HTML = 3 * 1024 * 1024
    const val MAX_IMAGE = 6 * 1024 * 1024
    const val MAX_IMAGES = 25
    const val MAX_PACKAGE = 55 * 1024 * 1024
    const val IMAGE_PREFIX = "groupimg:///"
    /**
     * Matches the names fromEditorHtml generates: a UUID's 32 lowercase hex digits with hyphens
     * removed, plus ".png".
     */
    private val imageName = Regex("[0-9a-f]{32}\\.png")
    /**
     * Group 1 is the text up to and including "src=", group 2 the opening quote, and group 3 the
     * value up to the same quote. For `<img alt="x" src='a.png'>` the groups are `<img alt="x"
     * src=`, `'` and `a.png`.
     */
    private val imgSrc = Regex("(<img\\b[^>]*?\\bsrc\\s*=\\s*)([\"'])([^\"']+)\\2", RegexOption.IGNORE_CASE)
    // Besides the listed elements and attributes: a character reference the editor never writes
    // (one could spell out a script link), and a source not in quotes, which imgSrc would not check.
    private val badHtml = Regex("(?is)<\\s*(script|iframe|object|embed|form|base|style|link|meta[^>]*http-equiv)\\b|\\bon[a-z]+\\s*=|javascript\\s*:|\\bsrc(doc|set)\\s*=|\\bsrc\\s*=\\s*(?![\"'])|&(#|colon;|tab;|newline;)")
    /**
     * Used with matchEntire, so the whole source must be a base64 PNG data URI.
     */
    private val dataImage = Regex("data:image/png;base64,([a-zA-Z0-9+/=]+)")
    /**
     * Images are keyed by the full URI, including IMAGE_PREFIX, not by the bare file name.
     */
    data class Document(
        val sessionId: String,
        val groupId: Int,
        val authorId: String,
        val html: String,
        val images: Map<String, ByteArray>
    )

    /**
     * Each check throws IllegalArgumentException at the first failure. The image count here
     * includes repeated sources.
     */
    private fun validHtml(html: String) {
        val size = html.toByteArray().size
        require(size <= MAX_HTML) { "HTML vượt 3 MB" }
        require(!badHtml.containsMatchIn(html)) { "HTML chứa phần tử không được phép" }
        // innerBody relies on a body element being present.
        require(Regex("(?is)<body\\b").containsMatchIn(html)) { "HTML thiếu phần body" }
        require(imgSrc.findAll(html).count() <= MAX_IMAGES) { "Quá 25 ảnh" }
    }

    /**
     * Every img source must be an embedded PNG, so a remote URL throws. Each image gets a fresh
     * random name, so two identical images become two map entries.
     */
    fun fromEditorHtml(sessionId: String, groupId: Int, authorId: String, rawHtml: String): Document {
        require(sessionId.isNotBlank() && groupId > 0 && authorId.isNotBlank())
        val images = linkedMapOf<String, ByteArray>()
        val html = imgSrc.replace(rawHtml) { match ->
            val source = match.groupValues[3]
            val data = dataImage.matchEntire(source) ?: throw IllegalStateException(
                "Ảnh không được nhúng dạng PNG vào tài liệu"
            )
            val bytes = Base64.decode(data.groupValues[1], Base64.DEFAULT)
            require(bytes.size <= MAX_IMAGE && isPng(bytes)) { "Ảnh không phải PNG hoặc vượt 6 MB" }
            val name = UUID.randomUUID().toString().replace("-", "") + ".png"
            val uri = IMAGE_PREFIX + name
            images[uri] = bytes
            // Rebuilds the attribute with its original quote character.
            match.groupValues[1] + match.groupValues[2] + uri + match.groupValues[2]
        }
        // Validation runs on the rewritten HTML, so the size limit excludes the base64 payloads.
        validHtml(html); return Document(sessionId, groupId, authorId, html, images)
    }

    /**
     * Repeats the checks because a Document can also be built directly. Only images the HTML
     * references are written, and any other map entries are dropped.
     */
    fun encode(doc: Document): ByteArray {
        require(doc.groupId > 0 && doc.sessionId.isNotBlank() && doc.authorId.isNotBlank())
        validHtml(doc.html)
        val used = imgSrc.findAll(doc.html).map { it.groupValues[3] }.toList()
        // Counts distinct URIs. A URI used twice produces one ZIP entry, because referenced is
        // keyed by name.
        require(used.distinct().size <= MAX_IMAGES)
        val referenced = linkedMapOf<String, ByteArray>()
        used.forEach { uri ->
            require(uri.startsWith(IMAGE_PREFIX)) { "Tài liệu có đường dẫn ảnh không hợp lệ" }
            val name = uri.removePrefix(IMAGE_PREFIX)
            require(imageName.matches(name)) { "Tên ảnh không hợp lệ" }
            val bytes = doc.images[uri] ?: throw IllegalStateException("Không tìm thấy ảnh $name")
            require(bytes.size <= MAX_IMAGE && isPng(bytes)) { "Dữ liệu PNG không hợp lệ" }
            referenced[name] = bytes
        }
        val manifest = JSONObject().put("format", "vgroupdoc").put("version", 1)
            .put("session_id", doc.sessionId).put("group_id", doc.groupId).put("author_id", doc.authorId)
            .put("saved_at", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date()))
        val out = ByteArrayOutputStream()
        // use closes the ZIP stream and writes its directory. The bytes must be read only after
        // this block.
        ZipOutputStream(out).use { zip ->
            fun put(name: String, bytes: ByteArray) { zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry() }
            put("manifest.json", manifest.toString().toByteArray()); put("content.html", doc.html.toByteArray())
            referenced.forEach { (name, bytes) -> put("images/$name", bytes) }
        }
        val packageBytes = out.toByteArray()
        require(packageBytes.size in 1..MAX_PACKAGE) { "Gói tài liệu vượt 55 MB" }
        return packageBytes
    }

    /**
     * When expected is given, it must equal (session_id, group_id, author_id) from the manifest.
     */
    fun decode(bytes: ByteArray, expected: Triple<String, Int, String>? = null): Document {
        require(bytes.size in 1..MAX_PACKAGE) { "Gói tài liệu quá lớn hoặc trống" }
        val entries = linkedMapOf<String, ByteArray>()
        ZipInputStream(bytes.inputStream()).use { zip ->
            while (true) {
                val candidate = zip.nextEntry ?: break
                // At most manifest, content and MAX_IMAGES images
                require(!candidate.isDirectory && entries.size < MAX_IMAGES + 2 && !entries.containsKey(candidate.name)) { "Gói tài liệu có mục trùng hoặc quá nhiều mục" }
                // Any name outside these three patterns aborts decoding with IOException.
                val limit = when {
                    candidate.name == "manifest.json" -> 8192
                    candidate.name == "content.html" -> MAX_HTML
                    candidate.name.startsWith("images/") && imageName.matches(candidate.name.removePrefix("images/")) -> MAX_IMAGE
                    else -> throw IOException("Đường dẫn trong ZIP không hợp lệ")
                }
                val output = ByteArrayOutputStream(); val buffer = ByteArray(16 * 1024)
                while (true) { val read = zip.read(buffer); if (read < 0) break
                    // Sizes are measured while reading rather than taken from the entry header.
                    // The check comes before the write, so output never passes the limit.
                    require(output.size() + read <= limit) { "Mục ZIP vượt giới hạn" }; output.write(buffer, 0, read) }
                entries[candidate.name] = output.toByteArray()
                zip.closeEntry()
            }
        }
        val manifestData = entries["manifest.json"] ?: throw IllegalStateException("Thiếu manifest.json")
        val htmlData = entries["content.html"] ?: throw IllegalStateException("Thiếu content.html")
        val manifest = JSONObject(String(manifestData))
        require(manifest.optString("format") == "vgroupdoc" && manifest.optInt("version") == 1) { "Không phải gói .vgroupdoc phiên bản 1" }
        // getString and getInt throw JSONException when a field is missing.
        val identity = Triple(manifest.getString("session_id"), manifest.getInt("group_id"), manifest.getString("author_id"))
        if (expected != null) require(identity == expected) { "Bản nháp không thuộc đúng phiên, nhóm hoặc học viên" }
        val html = String(htmlData)
        validHtml(html)
        val images = linkedMapOf<String, ByteArray>()
        // Only images the HTML references are kept. Extra ZIP images are ignored.
        imgSrc.findAll(html).forEach { match ->
            val uri = match.groupValues[3]
            require(uri.startsWith(IMAGE_PREFIX)) { "Đường dẫn ảnh không hợp lệ" }; val name = uri.removePrefix(IMAGE_PREFIX); require(imageName.matches(name))
            val image = entries["images/$name"] ?: throw IllegalStateException("Thiếu ảnh $name")
            require(image.size <= MAX_IMAGE && isPng(image)) { "Ảnh bị lỗi" }
            images[uri] = image
        }
        return Document(identity.first, identity.second, identity.third, html, images)
    }

    /**
     * Reverses fromEditorHtml. Any img source without an image in the map throws, including
     * external URLs.
     */
    fun renderHtml(doc: Document): String = imgSrc.replace(doc.html) { match ->
        val uri = match.groupValues[3]; val bytes = doc.images[uri] ?: throw IllegalStateException("Thiếu ảnh $uri")
        match.groupValues[1] + match.groupValues[2] +
            "data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP) + match.groupValues[2]
    }

    /**
     * The lazy match stops at the first closing body tag. For "<body class=a>x</body>", it returns
     * "x".
     */
    fun innerBody(rendered: String): String = Regex("(?is)<body\\b[^>]*>(.*?)</body\\s*>")
        .find(rendered)?.groupValues?.get(1) ?: throw IllegalStateException("HTML thiếu phần body")

    // Compares the first eight bytes with the PNG signature
    private fun isPng(value: ByteArray): Boolean = value.size >= 8 &&
        byteArrayOf(0x89.toByte(),0x50,0x4e,0x47,0x0d,0x0a,0x1a,0x0a).indices.all { value[it] == byteArrayOf(-119,80,78,71,13,10,26,10)[it] }
}
