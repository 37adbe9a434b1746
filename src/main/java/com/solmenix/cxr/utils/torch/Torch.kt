/*
 * Picks the torch implementation by API level at construction: the camera2 controller from Android
 * M up, the legacy Camera controller below it. Both are wrapped so they report through the
 * caller's Listener. toggleTorch reads the controller's current state and requests the opposite.
 * release forwards to the controller.
 */
package com.solmenix.cxr.utils.torch

import android.content.Context
import android.os.Build

class Torch(val context: Context, val listener: Listener) {

    interface Listener {
        fun torchStateChanged(enabled: Boolean)
    }

    private val torchController: TorchController =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PostMarshmallowTorchController(context, object : TorchController.TorchListener {
                override fun torchStateChanged(enabled: Boolean) {
                    listener.torchStateChanged(enabled)
                }
            })
        } else {
            PreMarshmallowTorchController(object : TorchController.TorchListener {
                override fun torchStateChanged(enabled: Boolean) {
                    listener.torchStateChanged(enabled)
                }
            })
        }

    fun toggleTorch() {
        torchController.setTorch(torchController.isTorchOn().not())
    }

    fun isTorchOn() = torchController.isTorchOn()

    fun release() = torchController.release()
}
