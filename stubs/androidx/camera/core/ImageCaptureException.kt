// Stand-in for CameraX's ImageCaptureException, which no registry serves: why a capture failed.
package androidx.camera.core

/**
 * Unlike CameraX's exception, this one carries no capture error code.
 */
class ImageCaptureException(message: String, cause: Throwable?) : Exception(message, cause)
