/*
 * Reads an exam file as UTF-8, drops a leading byte-order mark and passes the text to parseExam,
 * failing if the path is not a file.
 */
package com.example.vidoclient.exam

import java.io.File

object ExamLoader {
    fun loadFromFile(filePath: String): Exam {
        val f = File(filePath)
        require(f.isFile) { "Chưa có đề thi đã xác minh" }
        val text = f.readText(Charsets.UTF_8).removePrefix("\uFEFF")
        return parseExam(text)
    }
}
