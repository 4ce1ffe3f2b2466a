/*
 * Immutable record of a teacher endpoint: display name, IP address, port and server id.
 */
package com.example.vidoclient.network

data class TeacherInfo(
    val name: String,
    val ip: String,
    val port: Int,
    val serverId: String = ""
)
