/*
 * Provides a rich-text essay answer editor by wrapping a platform EditText in Compose, seeding it
 * from a JSON answer's "html" or "plain_text", and reporting edits as a JSON object. The bold,
 * italic and underline buttons call applySpan on the EditText kept in editorHolder, which styles
 * the selection and then calls emit. emit is also called by the TextWatcher after every text
 * change. emit recounts words into the shared wordCount state, which the footer reads, and passes
 * the JSON to the latest onChange. editorHolder stays null until the AndroidView factory runs, so
 * clicks before then do nothing.
 */
package com.example.vidoclient.tab.learning_material.slideexercise.question_type

import android.graphics.Typeface
import android.text.Editable
import android.text.Html
import android.text.InputFilter
import android.text.Spannable
import android.text.TextWatcher
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.widget.EditText
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FormatBold
import androidx.compose.material.icons.filled.FormatItalic
import androidx.compose.material.icons.filled.FormatUnderlined
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import org.json.JSONObject

@Composable
fun SlideExerciseEssayEditor(
    questionId: String,
    initialAnswer: JSONObject?,
    enabled: Boolean,
    minWords: Int,
    maxWords: Int,
    onChange: (Any) -> Unit
) {
    // Lets the click lambdas and the TextWatcher, created once, call the newest onChange passed in
    // on recomposition rather than the first one.
    val onChangeState = rememberUpdatedState(onChange)
    // Holds the EditText built by the factory below; applySpan returns early while this is null.
    val editorHolder = remember(questionId) { mutableStateOf<EditText?>(null) }
    // Starting count comes from the saved plain text, e.g. "  hello   world " gives 2, before any
    // edit recalculates it.
    val wordCount = remember(questionId) {
        mutableStateOf(
            countWords(initialAnswer?.optString("plain_text").orEmpty())
        )
    }
    // Remembered per questionId so the factory reads a stable value when it builds the view.
    val initialHtml = remember(questionId) { initialAnswer?.optString("html").orEmpty() }

    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // All three buttons pass a kind string to applySpan and share the enabled flag with
            // the editor.
            OutlinedButton(
                onClick = {
                    applySpan(editorHolder.value, wordCount, onChangeState.value, "bold")
                },
                enabled = enabled
            ) {
                Icon(Icons.Filled.FormatBold, contentDescription = null)
            }
            OutlinedButton(
                onClick = {
                    applySpan(editorHolder.value, wordCount, onChangeState.value, "italic")
                },
                enabled = enabled
            ) {
                Icon(Icons.Filled.FormatItalic, contentDescription = null)
            }
            OutlinedButton(
                onClick = {
                    applySpan(editorHolder.value, wordCount, onChangeState.value, "underline")
                },
                enabled = enabled
            ) {
                Icon(
                    Icons.Filled.FormatUnderlined,
                    contentDescription = null
                )
            }
        }

        Text(
            text = "Bôi đen đoạn chữ rồi bấm B / I / U để định dạng."
        )

        AndroidView(
            modifier = Modifier.fillMaxWidth(),
            factory = { ctx ->
                EditText(ctx).apply {
                    hint = "Viết bài tự luận tại đây..."
                    minLines = 5
                    maxLines = 14
                    setSingleLine(false)
                    setTextSize(18f)
                    inputType = android.text.InputType.TYPE_CLASS_TEXT or
                        android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                        android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    // Caps the editor's text at 15000 characters.
                    filters = arrayOf<InputFilter>(InputFilter.LengthFilter(15000))

                    // Saved html is preferred so earlier formatting comes back as spans; blank
                    // html falls back to unformatted plain text.
                    val spanned: CharSequence =
                        if (initialHtml.isNotBlank()) {
                            Html.fromHtml(
                                initialHtml,
                                Html.FROM_HTML_MODE_COMPACT
                            )
                        } else {
                            initialAnswer?.optString("plain_text").orEmpty()
                        }

                    setText(spanned)
                    // Places the cursor after the restored text.
                    setSelection(text.length)
                    isEnabled = enabled

                    // Added after setText, so restoring the saved answer does not trigger emit or
                    // onChange.
                    addTextChangedListener(
                        object : TextWatcher {
                            override fun beforeTextChanged(
                                s: CharSequence?,
                                start: Int,
                                count: Int,
                                after: Int
                            ) {
                            }

                            override fun onTextChanged(
                                s: CharSequence?,
                                start: Int,
                                before: Int,
                                count: Int
                            ) {
                            }

                            override fun afterTextChanged(s: Editable?) {
                                emit(
                                    wordCount,
                                    onChangeState.value,
                                    this@apply
                                )
                            }
                        }
                    )

                    // Publishes this view to the buttons, which have no other way to reach it.
                    editorHolder.value = this
                }
            },
            update = { view ->
                view.isEnabled = enabled
            }
        )

        // Limits of zero or less are left out of the footer; the limits are only displayed here,
        // not enforced.
        Text(
            text = buildString {
                append("${wordCount.value} từ")
                if (minWords > 0) append(" · tối thiểu $minWords")
                if (maxWords > 0) append(" · tối đa $maxWords")
            }
        )
    }
}

private fun emit(
    wordCount: MutableState<Int>,
    onChange: (Any) -> Unit,
    editText: EditText
) {
    val plain = editText.text.toString()
    // Splits on whitespace runs and drops blank pieces, so empty text gives 0 and "a  b\nc" gives
    // 3.
    wordCount.value = plain.trim().split(Regex("\\s+")).count { it.isNotBlank() }
    // Paragraph-per-line mode writes each line as its own paragraph, and spans on the text become
    // inline tags in the html.
    val html = Html.toHtml(editText.text, Html.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL)
    onChange(
        JSONObject()
            .put("format", "essay-rich-v1")
            .put("html", html)
            .put("plain_text", plain)
    )
}

private fun applySpan(
    editText: EditText?,
    wordCount: MutableState<Int>,
    onChange: (Any) -> Unit,
    kind: String
) {
    val editor = editText ?: return
    // Clamps the selection to the text bounds; with no selection both ends can be -1, giving start
    // 0 and end -1, which the next check rejects.
    val start = editor.selectionStart.coerceAtLeast(0)
    val end = editor.selectionEnd.coerceAtMost(editor.length())
    // A bare cursor, such as start = end = 4, has nothing to style and returns unchanged.
    if (end <= start) return
    // Any kind other than "bold" or "italic" falls through to underline.
    val span = when (kind) {
        "bold" -> StyleSpan(Typeface.BOLD)
        "italic" -> StyleSpan(Typeface.ITALIC)
        else -> UnderlineSpan()
    }
    // Exclusive on both ends, so text typed right before or after the selection stays unstyled.
    editor.text.setSpan(
        span,
        start,
        end,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )
    // Adding a span leaves the characters unchanged, so the TextWatcher is not called here; this
    // direct call is what delivers the new html.
    emit(wordCount, onChange, editor)
}

/**
 * Used only for the starting count; whitespace-only text returns 0.
 */
private fun countWords(text: String): Int {
    val trimmed = text.trim()
    if (trimmed.isEmpty()) return 0
    return trimmed.split(Regex("\\s+")).count { it.isNotEmpty() }
}
