// Stand-in for ScalableVideoView, which no registry serves: only the members this app calls.
package com.yqritc.scalablevideoview

import android.content.Context
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.View

/**
 * Plays nothing; it only keeps the state it is given. [prepareAsync] answers at once with an idle
 * player that the caller may release.
 */
class ScalableVideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {
    var rawDataId: Int = 0
        private set
    private var looping = false
    private var errorListener: MediaPlayer.OnErrorListener? = null
    var isPlaying: Boolean = false
        private set

    val isLooping: Boolean
        get() = looping

    fun setRawData(id: Int) {
        rawDataId = id
    }

    fun setLooping(looping: Boolean) {
        this.looping = looping
    }

    fun setOnErrorListener(listener: MediaPlayer.OnErrorListener?) {
        errorListener = listener
    }

    fun prepareAsync(listener: MediaPlayer.OnPreparedListener) {
        listener.onPrepared(MediaPlayer())
    }

    fun start() {
        isPlaying = true
    }
}
