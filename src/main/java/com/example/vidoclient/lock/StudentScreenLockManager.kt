/*
 * Shows and removes a full-screen overlay window that covers the device while a lock is active,
 * and keeps the lock flag in StudentScreenLockStore so it lasts longer than the view. show records
 * the locked state first and then, if overlay permission is granted, builds the view tree and adds
 * it through WindowManager; hide clears the flag and removes the view. lockView is the one shared
 * handle: show and hide change it under viewLock, and isShowing reads it without the lock.
 * restoreIfNeeded adds the overlay again from the stored flag and message when the flag is set but
 * no view is attached.
 */
package com.example.vidoclient.lock

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

object StudentScreenLockManager {
    /**
     * Volatile so that isShowing, which reads without taking viewLock, sees the latest value
     * written inside the synchronized blocks.
     */
    @Volatile
    private var lockView: View? = null
    private val viewLock = Any()

    fun canDrawOverlays(context: Context): Boolean {
        return Settings.canDrawOverlays(context)
    }

    /**
     * Opens the overlay permission screen for this package through a package: URI; NEW_TASK is
     * needed because the context may not be an Activity.
     */
    fun openOverlayPermissionSettings(context: Context) {
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:${context.packageName}")
        ).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /**
     * Returns true when an overlay is attached after the call, whether newly added or already
     * present, and false when permission is missing or addView throws.
     */
    fun show(context: Context, message: String = "Màn hình đang được giáo viên khóa"): Boolean {
        val appContext = context.applicationContext
        // The flag is stored before the permission check, so a lock requested without permission
        // stays recorded and restoreIfNeeded can show it later.
        StudentScreenLockStore.setLocked(appContext, true, message)

        if (!canDrawOverlays(appContext)) {
            return false
        }

        synchronized(viewLock) {
            // A repeated show keeps the existing view and its first message, so windows are not
            // stacked.
            if (lockView != null) return true

            val windowManager = appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val root = FrameLayout(appContext).apply {
                setBackgroundColor(Color.rgb(8, 12, 30))
                isClickable = true
                isFocusable = true
                isFocusableInTouchMode = true
                keepScreenOn = true
                systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                )
                setOnTouchListener { _, _ -> true }
                // Returns true, which consumes the event, for Back, Menu and app-switch keys and
                // for any key-down event while the window has focus.
                setOnKeyListener { _, keyCode, event ->
                    keyCode == KeyEvent.KEYCODE_BACK ||
                        keyCode == KeyEvent.KEYCODE_MENU ||
                        keyCode == KeyEvent.KEYCODE_APP_SWITCH ||
                        event.action == KeyEvent.ACTION_DOWN
                }
            }

            val content = LinearLayout(appContext).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(48, 48, 48, 48)
            }

            val icon = TextView(appContext).apply {
                text = "🔒"
                textSize = 64f
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
            }

            val title = TextView(appContext).apply {
                text = "VIDO"
                textSize = 30f
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
            }

            val body = TextView(appContext).apply {
                text = message
                textSize = 21f
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                setPadding(0, 24, 0, 0)
            }

            val hint = TextView(appContext).apply {
                text = "Vui lòng chờ giáo viên mở khóa"
                textSize = 15f
                gravity = Gravity.CENTER
                setTextColor(Color.argb(210, 255, 255, 255))
                setPadding(0, 18, 0, 0)
            }

            content.addView(icon)
            content.addView(title)
            content.addView(body)
            content.addView(hint)
            root.addView(
                content,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                )
            )

            // From Android O, overlay windows must use TYPE_APPLICATION_OVERLAY; older releases
            // use the deprecated TYPE_PHONE.
            val type =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                } else {
                    @Suppress("DEPRECATION")
                    WindowManager.LayoutParams.TYPE_PHONE
                }

            // FLAG_NOT_FOCUSABLE is not set, so the window can take focus and get the key events
            // handled above.
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                type,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
                    or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                PixelFormat.TRANSLUCENT
            ).apply {
                gravity = Gravity.TOP or Gravity.START
                setTitle("VIDO Student Screen Lock")
            }

            // If addView throws, for example because permission was withdrawn after the check,
            // lockView stays null and false is returned while the stored flag remains locked.
            return try {
                windowManager.addView(root, params)
                lockView = root
                root.requestFocus()
                true
            } catch (_: Exception) {
                lockView = null
                false
            }
        }
    }

    fun hide(context: Context) {
        val appContext = context.applicationContext
        // Writes false together with the default message, which replaces any custom message stored
        // by show.
        StudentScreenLockStore.setLocked(appContext, false)

        synchronized(viewLock) {
            val view = lockView ?: return
            // The handle is cleared before removal, so even a failing removeView leaves the
            // manager unlocked and lets a later show add a fresh view.
            lockView = null
            try {
                val windowManager = appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                windowManager.removeView(view)
            } catch (_: Exception) {
            }
        }
    }

    fun isShowing(): Boolean {
        return lockView != null
    }

    /**
     * Returns false when no lock is stored and true when the overlay is already up; otherwise it
     * returns the result of show with the stored message.
     */
    fun restoreIfNeeded(context: Context): Boolean {
        val appContext = context.applicationContext
        if (!StudentScreenLockStore.isLocked(appContext)) return false
        if (isShowing()) return true
        return show(appContext, StudentScreenLockStore.getMessage(appContext))
    }
}
