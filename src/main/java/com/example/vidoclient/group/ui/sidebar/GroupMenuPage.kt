/*
 * A fixed set of sidebar page identifiers, kept in declaration order.
 */
package com.example.vidoclient.group.ui.sidebar

enum class GroupMenuPage { MEMBERS, SCREEN, SUBMIT_LEADER, SEND_MEMBERS, SUBMIT_TEACHER, INBOX, EDITOR }
