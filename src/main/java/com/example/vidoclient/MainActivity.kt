/*
 * Hosts the client's Compose screen and relays two kinds of events. An unexported receiver,
 * registered in onCreate, hears the result-available action and asks ExamResultOpenManager to open
 * the pending result, but only while VidoForegroundCoordinator reports the UI as resumed. onResume
 * marks the UI resumed and then asks to open unconditionally. onPause clears that flag.
 * onNewIntent rebroadcasts a non-blank "command" extra inside the package, then repeats the
 * resumed check.
 */
package com.example.vidoclient

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.example.vidoclient.common.appforeground.VidoForegroundCoordinator
import com.example.vidoclient.exam.sendresult.ExamResultOpenManager
import com.example.vidoclient.ui.screen.VidoClientScreen
import com.example.vidoclient.ui.theme.VIDOClientTheme

class MainActivity : ComponentActivity() {
    private val examResultReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Any other action is ignored, even though the filter already limits delivery to this
            // one.
            if (intent?.action != "com.example.vidoclient.exam.sendresult.ACTION_RESULT_AVAILABLE") return
            if (VidoForegroundCoordinator.isUiResumed()) {
                ExamResultOpenManager.openPendingFromActivity(this@MainActivity)
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val resultFilter = IntentFilter("com.example.vidoclient.exam.sendresult.ACTION_RESULT_AVAILABLE")

        // The RECEIVER_NOT_EXPORTED flag exists only from API 33, so older versions use the
        // two-argument registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                examResultReceiver,
                resultFilter,
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            registerReceiver(
                examResultReceiver,
                resultFilter
            )
        }

        setContent {
            VIDOClientTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = Color(0xFFF4F7FB)
                ) {
                    VidoClientScreen()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        VidoForegroundCoordinator.onUiResumed()
        ExamResultOpenManager.openPendingFromActivity(this)
    }

    override fun onPause() {
        // The flag is cleared before super.onPause, so a result broadcast arriving from here on no
        // longer opens anything until the next onResume.
        VidoForegroundCoordinator.onUiPaused()
        super.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls see this newest intent rather
        // than the launch one.
        setIntent(intent)
        val command = intent.getStringExtra("command").orEmpty()
        if (command.isNotBlank()) {
            val uiIntent = Intent("com.example.vidoclient.ACTION_TEACHER_COMMAND").apply {
                setPackage(packageName)
                putExtra("command", command)
                // The same command text goes out under both extra keys.
                putExtra("raw_message", command)
            }
            sendBroadcast(uiIntent)
        }
        if (VidoForegroundCoordinator.isUiResumed()) {
            ExamResultOpenManager.openPendingFromActivity(this)
        }
    }

    override fun onDestroy() {
        try {
            // Any exception from unregistering is swallowed, so super.onDestroy always runs.
            unregisterReceiver(examResultReceiver)
        } catch (_: Exception) {
        }
        super.onDestroy()
    }
}
