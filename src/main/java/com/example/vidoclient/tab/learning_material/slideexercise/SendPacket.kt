/*
 * Sends a prebuilt JSON packet to the session host on the exercise port in one attempt; any send
 * exception reaches the caller.
 */
package com.example.vidoclient.tab.learning_material.slideexercise

import org.json.JSONObject

internal suspend fun sendPacket(
    current: SlideExerciseSessionManager.Session,
    exercise: SlideExerciseProtocol.Exercise,
    packet: JSONObject
) {
    SlideExerciseTransport.send(current.host, exercise.port, packet)
}
