/*
 * Shows the files received in one group session and lets the user save any of them to a location
 * they choose. The list comes from GroupFileStorage for the session and group, and is read again
 * when the session manager's receivedRevision changes or the user taps refresh. Saving stores the
 * chosen file in state and then opens the system create-document dialog. The dialog's callback
 * copies the file off the main thread and reports the outcome in a status line.
 */
package com.example.vidoclient.group.filetransfer.ui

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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.vidoclient.group.filetransfer.GroupFileSessionManager
import com.example.vidoclient.group.filetransfer.GroupFileStorage
import com.example.vidoclient.group.session.GroupWireProtocol
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun GroupFileInboxPage(session: GroupWireProtocol.Session) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val uiState by GroupFileSessionManager.state.collectAsState()
    // This counter only serves as a remember key, so incrementing it forces the receipts to be
    // listed again.
    var refresh by remember { mutableIntStateOf(0) }
    // Holds the file between launching the save dialog and its callback, because the callback only
    // receives a URI.
    var selectedFile by remember { mutableStateOf<File?>(null) }
    var status by remember { mutableStateOf("") }

    val sessionId = session.sessionId
    val groupId = session.groupId
    val receivedRevision = uiState.receivedRevision
    // The list is recomputed whenever any key changes. For example, a new arrival bumps
    // receivedRevision, and refresh going from 0 to 1 also triggers a re-read.
    val receipts = remember(sessionId, groupId, receivedRevision, refresh) {
        GroupFileStorage.list(context, sessionId, groupId)
    }

    // With CreateDocument, the dialog suggests the string passed to launch as the file name, and
    // the callback gets null if the user cancels.
    val saver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        val file = selectedFile
        // Cleared before the checks so a later result can never export a stale selection.
        selectedFile = null
        // On cancel the status line is left unchanged.
        if (uri == null || file == null) return@rememberLauncherForActivityResult
        scope.launch {
            // The status becomes the success text, or the failure text with the error message,
            // since Throwable is caught for any export failure.
            status = try {
                withContext(Dispatchers.IO) { GroupFileStorage.export(context, file, uri) }
                "Đã lưu tệp vào vị trí được chọn"
            } catch (error: Throwable) {
                "Không lưu được tệp: ${error.message}"
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // The count is of receipts, not of individual files; each receipt is shown with its
            // own file count below.
            Text(
                text = "Tệp nhóm đã nhận (${receipts.size} lượt)",
                style = MaterialTheme.typography.titleMedium
            )
            OutlinedButton(onClick = { refresh++ }) { Text("Làm mới") }
        }
        if (receipts.isEmpty()) {
            Text("Chưa có tệp đã nhận trong phiên nhóm này.")
        }
        receipts.forEach { received ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(7.dp)
                ) {
                    Text("Từ: ${received.sender} (${received.files.size} tệp)")
                    received.files.forEach { stored ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            Text(
                                text = stored.displayName,
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.weight(1f).padding(end = 8.dp)
                            )
                            // The file must be stored before launch, because the launcher callback
                            // reads selectedFile to know what to export.
                            OutlinedButton(
                                onClick = {
                                    selectedFile = stored.localFile
                                    saver.launch(stored.displayName)
                                }
                            ) { Text("Lưu") }
                        }
                    }
                }
            }
        }
        // Status starts empty, so this line appears only after a save attempt has finished.
        if (status.isNotBlank()) Text(status)
    }
}
