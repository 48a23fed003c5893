// Stand-in for CameraX's CameraSelector, which no registry serves. The camera is a device that this
// project does not rebuild: the selector only names the camera to bind.
package androidx.camera.core

class CameraSelector private constructor() {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}
