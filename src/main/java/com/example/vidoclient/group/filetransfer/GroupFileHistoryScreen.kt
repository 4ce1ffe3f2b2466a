/*
 * Lists the group files received so far and lets the user copy any of them to a location they
 * pick. The list comes from GroupFileStorage.history and is read again only when the reload button
 * bumps the refresh counter. An export button stores its file in selectedFile and opens the system
 * create-document picker. The picker's result callback takes that file and copies it to the chosen
 * URI off the main thread. The outcome text is then shown at the bottom of the screen.
 */
package com.example.vidoclient.group.filetransfer

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun GroupFileHistoryScreen(onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Serves only as a key for the history remember below; its actual value is never read.
    var refresh by remember { mutableStateOf(0) }
    // Carries the chosen file from the button click to the picker callback, because that callback
    // receives only the URI.
    var selectedFile by remember { mutableStateOf<File?>(null) }
    var message by remember { mutableStateOf("") }

    // Keyed on refresh, so recompositions from other state changes, such as message, reuse the
    // loaded list instead of reading storage again.
    val history = remember(refresh) {
        GroupFileStorage.history(context)
    }

    val exportLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/octet-stream"),
        onResult = { uri ->
            val file = selectedFile
            selectedFile = null

            if (uri == null || file == null) {
                return@rememberLauncherForActivityResult
            }

            scope.launch {
                // Any exception from the export becomes the error text with its message, so a
                // failed copy is reported on screen rather than crashing the scope.
                message = runCatching {
                    // The copy runs on the IO dispatcher; the message assignment then continues in
                    // the composition's coroutine scope.
                    withContext(Dispatchers.IO) {
                        GroupFileStorage.export(context, file, uri)
                    }

                    "Đã lưu tệp"
                }.getOrElse { error ->
                    "Lỗi lưu tệp: ${error.message}"
                }
            }
        }
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(20.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text("Tệp nhóm đã nhận", style = MaterialTheme.typography.titleMedium)
            OutlinedButton(onClick = onClose) { Text("Đóng") }
        }

        // Changing the counter changes the remember key, which reloads history on the next
        // recomposition.
        OutlinedButton(onClick = { refresh++ }) { Text("Tải lại") }

        if (history.isEmpty()) {
            Text("Chưa có tệp nhóm đã nhận")
        }

        history.forEach { record ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text("Nhóm ${record.groupId} • Từ ${record.sender}")
                    // take(8) shows at most eight characters; a shorter ID appears whole, still
                    // followed by the ellipsis.
                    Text(
                        "Phiên: ${record.sessionId.take(8)}…",
                        style = MaterialTheme.typography.bodySmall
                    )

                    record.files.forEach { file ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            // weight(1f) gives the name whatever width the button leaves, so a
                            // long name wraps instead of pushing the button out.
                            Text(
                                text = file.displayName,
                                modifier = Modifier
                                    .weight(1f)
                                    .padding(end = 8.dp)
                            )

                            // selectedFile must be set before launch, or the callback would find
                            // it null and skip the export.
                            OutlinedButton(
                                onClick = {
                                    selectedFile = file.localFile
                                    exportLauncher.launch(file.displayName)
                                }
                            ) {
                                Text("Lưu ra ngoài")
                            }
                        }
                    }
                }
            }
        }

        // Starts blank, so nothing shows until the first export finishes.
        if (message.isNotBlank()) {
            Text(message)
        }
    }
}
