/*
 * Shows a Compose alert dialog that collects a password, checks it off the main thread through
 * DisconnectPasswordStore.verifyAndIssueStopToken, and either passes the issued stop token to
 * onAuthorized or shows the returned message. The checking flag links the parts. While it is true,
 * the field and both buttons are disabled, outside dismissal is ignored, and the confirm label
 * becomes a spinner. After success the dialog stays composed until the caller removes it.
 */
package com.example.vidoclient.security.disconnect

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun DisconnectPasswordDialog(
    onDismiss: () -> Unit,
    onAuthorized: (String) -> Unit
) {
    // The application context, not the activity, is what gets passed into the background
    // verification.
    val context = LocalContext.current.applicationContext
    // This scope is cancelled when the dialog leaves composition, which also cancels any
    // verification still running.
    val scope = rememberCoroutineScope()

    var input by remember { mutableStateOf("") }
    // An empty string means no error. Any edit to the field resets it, so a stale message
    // disappears as soon as the user types.
    var error by remember { mutableStateOf("") }
    // Blocks double submission and dismissal until the launched verification finishes.
    var checking by remember { mutableStateOf(false) }
    androidx.compose.material3.AlertDialog(
        onDismissRequest = {
            if (!checking) {
                onDismiss()
            }
        },
        title = {
            Text("Mật khẩu")
        },
        text = {
            Column {
                Text("Nhập mật khẩu bảo vệ.")

                OutlinedTextField(
                    value = input,
                    onValueChange = {
                        input = it
                        error = ""
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp),
                    singleLine = true,
                    enabled = !checking,
                    label = {
                        Text("Mật khẩu")
                    },
                    visualTransformation = PasswordVisualTransformation()
                )

                if (error.isNotEmpty()) {
                    Text(
                        text = error,
                        modifier = Modifier.padding(top = 8.dp)
                    )
                }
            }
        },
        confirmButton = {
            Button(
                enabled = input.isNotEmpty() && !checking,
                onClick = {
                    if (checking) {
                        // Covers a second click that arrives before recomposition has disabled the
                        // button.
                        return@Button
                    }
                    checking = true

                    val candidate = input

                    // Clear the typed password from the field before verification starts.
                    input = ""

                    scope.launch {
                        // Only the verification runs on Dispatchers.Default. The code after
                        // withContext resumes on the scope's dispatcher, so the state writes below
                        // happen on the composition's thread.
                        val result = withContext(Dispatchers.Default) {
                            DisconnectPasswordStore.verifyAndIssueStopToken(
                                context,
                                candidate
                            )
                        }
                        checking = false
                        // Both conditions are required. An authorized result with a null token
                        // falls through to showing result.message.
                        if (result.authorized && result.stopToken != null) {
                            onAuthorized(result.stopToken)
                        } else {
                            error = result.message
                        }
                    }
                }
            ) {
                if (checking) {
                    androidx.compose.material3.CircularProgressIndicator()
                } else {
                    Text("Xác nhận")
                }
            }
        },
        dismissButton = {
            androidx.compose.material3.TextButton(
                enabled = !checking,
                onClick = onDismiss
            ) {
                Text("Hủy")
            }
        }
    )
}
