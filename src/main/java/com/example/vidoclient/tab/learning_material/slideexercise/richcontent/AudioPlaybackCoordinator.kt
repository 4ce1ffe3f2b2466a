/*
 * Tracks the one AudioController allowed to play; a new claim pauses the previous one, and clear
 * drops ownership only for the current owner.
 */
package com.example.vidoclient.tab.learning_material.slideexercise.richcontent

internal object AudioPlaybackCoordinator {
    private var active: AudioController? = null

    fun claim(next: AudioController) {
        if (active === next) return
        val previous = active
        active = next
        previous?.pause()
    }

    fun clear(owner: AudioController) {
        if (active === owner) active = null
    }
}
