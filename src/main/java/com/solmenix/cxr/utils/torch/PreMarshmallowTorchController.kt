/*
 * Controls the flashlight through the legacy Camera API by holding the chosen camera open with
 * torch flash mode and a running preview. on always calls off first, then opens the camera, sets
 * FLASH_MODE_TORCH, attaches a texture and starts the preview. off clears the flash mode, stops
 * the preview and releases the camera. The listener is told only from these two paths. isTorchOn
 * reads the flash mode of the open camera, so it is false whenever camera is null.
 */
package com.solmenix.cxr.utils.torch

import android.graphics.SurfaceTexture
import android.hardware.Camera

class PreMarshmallowTorchController(torchListener: TorchListener) : TorchController(torchListener) {

    private var camera: Camera? = null

    /**
     * Resolved once at construction, and every later open uses this index.
     */
    private val cameraId: Int = getBackCamera()

    override fun setTorch(on: Boolean) {
        if (on) on() else off()
    }

    override fun isTorchOn(): Boolean {
        return camera?.parameters?.flashMode == Camera.Parameters.FLASH_MODE_TORCH
    }

    private fun off() {
        try {
            if (camera != null) {
                val parameters: Camera.Parameters = camera!!.parameters
                parameters.flashMode = Camera.Parameters.FLASH_MODE_OFF
                camera!!.parameters = parameters
                camera!!.stopPreview()
                camera!!.release()
                camera = null
                torchListener.torchStateChanged(false)
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    private fun on() {
        try {
            // Closing first means a repeated on reopens the camera instead of opening it twice.
            // When the torch is already lit, the listener gets false before true.
            off()

            if (camera == null) {
                try {
                    camera = Camera.open(cameraId)
                } catch (e: RuntimeException) {
                    println("Runtime error while opening camera!")
                }
            }
            if (camera != null) {
                val parameters = camera!!.parameters
                parameters.flashMode = Camera.Parameters.FLASH_MODE_TORCH
                camera!!.parameters = parameters
                // Gives the preview a target texture, and no view displays it.
                camera!!.setPreviewTexture(SurfaceTexture(1))
                camera!!.startPreview()
                torchListener.torchStateChanged(true)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun getBackCamera(): Int {
        val cameraCount = Camera.getNumberOfCameras()
        // Returns the index of the first back-facing camera. For example, with camera 0 facing
        // front and camera 1 facing back, it returns 1.
        for (i in 0 until cameraCount) {
            val cameraInfo = Camera.CameraInfo()
            Camera.getCameraInfo(i, cameraInfo)
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i
            }
        }
        return 0 // Default to first camera if back camera not found
    }
}
