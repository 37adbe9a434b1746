// Stand-in for ScalableVideoView, which no registry serves: only the members this app calls.
package com.yqritc.scalablevideoview

import android.content.Context
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.View

/**
 * Plays nothing and keeps nothing; the layout's background shows in its place. [prepareAsync]
 * answers at once with an idle player that the caller may release.
 */
class ScalableVideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    fun setRawData(id: Int) {}

    fun setLooping(looping: Boolean) {}

    fun setOnErrorListener(listener: MediaPlayer.OnErrorListener?) {}

    fun prepareAsync(listener: MediaPlayer.OnPreparedListener) {
        listener.onPrepared(MediaPlayer())
    }

    fun start() {}
}
