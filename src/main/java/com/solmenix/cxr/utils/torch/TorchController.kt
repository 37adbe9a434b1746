package com.solmenix.cxr.utils.torch

/**
 * Subclasses report every torch state change through torchListener.
 */
abstract class TorchController(val torchListener: TorchListener) {

    interface TorchListener {
        fun torchStateChanged(enabled: Boolean)
    }

    abstract fun setTorch(on: Boolean)

    abstract fun isTorchOn(): Boolean

    /**
     * Stops listening to the system's torch state; a new controller is needed to listen again.
     */
    open fun release() = Unit
}
