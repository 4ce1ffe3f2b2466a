/*
 * Makes a PDF of the document by rendering it to HTML and handing that HTML to the HTML-to-PDF
 * exporter, which gets the application context.
 */
package com.example.vidoclient.group.editor

import android.content.Context
import com.example.vidoclient.group.editor.pdf.GroupHtmlPdfExporter
import java.io.File

internal suspend fun exportGroupPdf(
    context: Context,
    doc: GroupEditorPackage.Document,
    target: File,
): File = GroupHtmlPdfExporter.export(
    context.applicationContext,
    GroupEditorPackage.renderHtml(doc),
    target,
)
