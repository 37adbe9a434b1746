/*
 * Drives the flashlight through the camera2 CameraManager torch API. The constructor picks the
 * first listed camera id and registers a torch callback. Each state change the system reports for
 * that id is stored in isTorchOn and forwarded to the listener. Because setTorch only asks the
 * system to switch, isTorchOn follows the callback rather than the request. release unregisters
 * the callback.
 */
package com.solmenix.cxr.utils.torch

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.os.Handler

class PostMarshmallowTorchController(context: Context, torchListener: TorchListener) :
    TorchController(torchListener) {

    private var cameraManager: CameraManager? = null
    private var cameraId: String? = null
    private var isTorchOn: Boolean = false
    private var torchCallback: CameraManager.TorchCallback? = null

    init {
        cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
        try {
            // Only the first listed id is used, and the id checks in the callback ignore events
            // for any other camera.
            cameraId = cameraManager?.cameraIdList?.get(0)
            cameraManager?.registerTorchCallback(object : CameraManager.TorchCallback() {
                override fun onTorchModeUnavailable(cameraId: String) {
                    super.onTorchModeUnavailable(cameraId)
                    if (cameraId != this@PostMarshmallowTorchController.cameraId) return
                    isTorchOn = false
                    torchListener.torchStateChanged(false)
                }

                override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
                    super.onTorchModeChanged(cameraId, enabled)
                    if (cameraId != this@PostMarshmallowTorchController.cameraId) return
                    isTorchOn = enabled
                    torchListener.torchStateChanged(isTorchOn)
                }
            }.also { torchCallback = it }, Handler())

        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }

    }

    override fun setTorch(on: Boolean) {
        try {
            if (cameraId != null) {
                cameraManager?.setTorchMode(cameraId!!, on)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun isTorchOn() = isTorchOn

    override fun release() {
        torchCallback?.let { cameraManager?.unregisterTorchCallback(it) }
    }
}
