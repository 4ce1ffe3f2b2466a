/*
 * Routes chat signals onto a ChatState and a status callback, whether they arrive as a typed JSON
 * message or as a "[CMD]" text command. Both entry points return true when they consumed the
 * signal and false when the caller should try other handlers.
 */
package com.example.vidoclient.chat

import org.json.JSONObject

object ChatMessageHandler {
    fun handleJsonMessage(type: String, json: JSONObject, chatState: ChatState, setLastMessage: (String) -> Unit): Boolean {
        return when (type) {
            "chat_open" -> {
                chatState.open()
                true
            }

            "chat_msg" -> {
                // A blank or missing message still returns true but changes nothing. A non-blank
                // one is logged, echoed to the status line and opens the dialog.
                val msg = json.optString("message", "")
                if (msg.isNotBlank()) {
                    chatState.appendTeacher(msg)
                    setLastMessage("Giáo viên: $msg")
                    chatState.open()
                }
                true
            }

            "chat_block" -> {
                val blocked = json.optBoolean("blocked", false)
                val status = chatState.setBlockedState(blocked)
                setLastMessage(status)
                true
            }

            else -> false
        }
    }

    fun handleCommand(commandText: String, chatState: ChatState, setLastMessage: (String) -> Unit): Boolean {
        // Example: "  [CMD] __chat_msg__|hello " becomes "__chat_msg__|hello", whose message is
        // "hello".
        val cleaned = commandText.trim().removePrefix("[CMD]").trim()
        return when {
            cleaned == "__chat_open__" -> {
                chatState.open()
                true
            }

            cleaned.startsWith("__chat_msg__|") -> {
                // Everything after the first "|" is kept, so "__chat_msg__|a|b" yields "a|b".
                val msg = cleaned.substringAfter("|", "").trim()
                if (msg.isNotBlank()) {
                    chatState.appendTeacher(msg)
                    setLastMessage("Giáo viên: $msg")
                    chatState.open()
                }
                true
            }

            cleaned.startsWith("__chat_block__|") -> {
                val flag = cleaned.substringAfter("|", "0").trim().lowercase()
                // Any other flag, including an empty one, means unblocked.
                val blocked = flag == "1" || flag == "true" || flag == "on" || flag == "yes"
                val status = chatState.setBlockedState(blocked)
                setLastMessage(status)
                true
            }

            else -> false
        }
    }
}
